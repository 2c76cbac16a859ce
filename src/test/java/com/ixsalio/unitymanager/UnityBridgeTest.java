/*
 * Exercises UnityBridge through its static entry points, the way a game calls it, with one
 * Robolectric activity serving as both context and activity and the camera permission granted.
 * Before builds that activity and calls init. After destroys the bridge and clears the PMD flag,
 * context and activity, since the bridge keeps them in static fields that would otherwise carry
 * into the next test. Tests read the static cam2 and mano fields by reflection to see which camera
 * captures and what the engine holds. Where the phone camera is bypassed, they post RGBA frames
 * directly.
 */
package com.ixsalio.unitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import com.ixsalio.IxsaLio;
import com.ixsalio.cameramanager.Camera2;
import com.ixsalio.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private UnityBridge game;

    @Before
    public void startGame() {
        Host.addCameras();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        game = Robolectric.buildActivity(UnityBridge.class).setup().get();
        UnityBridge.setContext(game);
        UnityBridge.setActivity(game);
        // init needs the context and activity set first; initNeedsContextAndActivity checks that
        // it does nothing without the activity.
        UnityBridge.init("game-key", IxsaLio.RGB_FORMAT);
    }

    @After
    public void stopGame() {
        UnityBridge.destroy();
        UnityBridge.setPmdUsage(false);
        UnityBridge.setContext(null);
        UnityBridge.setActivity(null);
    }

    private static Camera2 cam2() {
        // The bridge's current Camera2 is read afresh on each call, because turning PMD off
        // replaces it.
        return ReflectionHelpers.getStaticField(UnityBridge.class, "cam2");
    }

    private static String capturingCamera() {
        return Host.capturingCamera(cam2());
    }

    private static boolean opened(String id) {
        // Waits until the given camera id is capturing, since opening is not immediate.
        return Host.await(() -> id.equals(capturingCamera()));
    }

    @Test
    public void initNeedsContextAndActivity() {
        // mano is cleared first, so its staying null proves init returned early.
        ReflectionHelpers.setStaticField(UnityBridge.class, "mano", null);
        UnityBridge.setActivity(null);
        UnityBridge.init("game-key", IxsaLio.RGB_FORMAT);
        assertNull(ReflectionHelpers.getStaticField(UnityBridge.class, "mano"));
    }

    @Test
    public void requestPermissionsAsksForCameraAndNetworkWhenMissing() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        UnityBridge.requestPermissions();
        // With the camera denied, the request goes out under code 1001 and lists network state as
        // its first permission.
        assertEquals(1001, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void resumeOpensTheBackCameraAndSwitchCameraTheFront() {
        UnityBridge.Resume();
        assertEquals("Resume", ShadowToast.getTextOfLatestToast());
        // Resume shows a Resume toast and opens the back camera, id 0.
        assertTrue(opened("0"));
        UnityBridge.switchCamera();
        assertTrue(opened("1"));
        // AE off, AF macro, AWB daylight and true for the flash are written into the live request,
        // where true turns up as torch mode.
        UnityBridge.setCameraMode(CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_MACRO,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, true);
        CaptureRequest.Builder request = ReflectionHelpers.getField(cam2(), "requestBuilder");
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, (int) request.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        UnityBridge.Pause();
        // Pause closes capture.
        assertNull(capturingCamera());
    }

    @Test
    public void postedFramesGiveResultsAndFrameInput() {
        // With ARCore active, Resume leaves the phone cameras closed, and frames arrive through
        // postFrame instead.
        UnityBridge.activateARCore(true);
        UnityBridge.Resume();
        assertNull(capturingCamera());
        // No result exists until the first frame is posted.
        assertNull(UnityBridge.getManoData());
        // One 320 × 240 frame of RGBA bytes. Setting byte 0 (red) and byte 3 (alpha) makes the
        // first input pixel ARGB 0xFFFF0000.
        byte[] rgba = new byte[320 * 240 * 4];
        rgba[0] = (byte) 0xFF;
        rgba[3] = (byte) 0xFF;
        UnityBridge.postFrame(rgba);
        IxsaLio data = UnityBridge.getManoData();
        assertNotNull(data);
        assertEquals(IxsaLio.FLAG_TEXT_LICENSE_ACCESS_DENIED, data.getFlagText());
        assertEquals(0xFFFF0000, UnityBridge.getFrameInput()[0]);
        assertEquals(320 * 240, UnityBridge.getBinaryFrameInput().length);

        UnityBridge.setBackgroundMode(IxsaLio.BACKGROUND_RED);
        UnityBridge.selectHand(IxsaLio.LEFT_HAND);
        // Calibrate starts calibration, and the controls land on the same engine object returned
        // earlier.
        UnityBridge.Calibrate();
        assertTrue(UnityBridge.isCalibrating());
        assertEquals(IxsaLio.BACKGROUND_RED, data.getBackgroundMode());
        assertEquals(IxsaLio.LEFT_HAND, data.getHand());
    }

    private void storeCalibration(long age) {
        // Writes the keys the bridge reads on Resume, stamped age milliseconds in the past.
        game.getSharedPreferences("CalibrationData", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - age)
                .putInt("low_boundary", 10)
                .putInt("background_mode", IxsaLio.BACKGROUND_RED)
                .putInt("af_mode", CameraMetadata.CONTROL_AF_MODE_MACRO)
                .apply();
    }

    @Test
    public void recentCalibrationIsRestoredOnResume() {
        // At one hour old the calibration is restored: the background is red, AF macro comes back
        // and AE is on.
        storeCalibration(60 * 60 * 1000);
        UnityBridge.Resume();
        assertEquals("Started in Red mode", ShadowToast.getTextOfLatestToast());
        assertEquals(CameraMetadata.CONTROL_AF_MODE_MACRO, (int) ReflectionHelpers.getField(cam2(), "afMode"));
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON, (int) ReflectionHelpers.getField(cam2(), "aeMode"));
        UnityBridge.postFrame(new byte[320 * 240 * 4]);
        assertEquals(IxsaLio.BACKGROUND_RED, UnityBridge.getManoData().getBackgroundMode());
    }

    @Test
    public void calibrationOlderThanTwoHoursIsIgnored() {
        // At three hours old it is ignored: the toast is plain Resume, afMode stays null and the
        // background stays normal.
        storeCalibration(3 * 60 * 60 * 1000);
        UnityBridge.Resume();
        assertEquals("Resume", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(cam2(), "afMode"));
        UnityBridge.postFrame(new byte[320 * 240 * 4]);
        assertEquals(IxsaLio.BACKGROUND_NORMAL, UnityBridge.getManoData().getBackgroundMode());
    }

    @Test
    public void depthCameraFlagsThePhoneCameraAndFisheyeIsNotSupported() {
        UnityBridge.Resume();
        assertTrue(opened("0"));
        Camera2 cam2 = cam2();
        // Turning PMD on marks the current Camera2 rather than replacing it.
        UnityBridge.setPmdUsage(true);
        assertEquals("Switching to PMD", ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) ReflectionHelpers.getField(cam2, "pmdUsage"));
        // Turning PMD off builds a new Camera2, leaves the old one closed and reopens the back
        // camera.
        UnityBridge.setPmdUsage(false);
        assertTrue(cam2 != cam2());
        assertNull(Host.capturingCamera(cam2));
        assertTrue(opened("0"));
        // Turning fisheye on only shows a not-supported toast.
        UnityBridge.setFisheyeUsage(true);
        assertEquals("This feature is not supported yet", ShadowToast.getTextOfLatestToast());
    }
}
