package com.ixsalio.unitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraDevice;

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
        UnityBridge.init("game-key", IxsaLio.RGB_FORMAT);
    }

    @After
    public void stopGame() {
        UnityBridge.destroy();
        UnityBridge.setPmdUsage(false);
        UnityBridge.setContext(null);
        UnityBridge.setActivity(null);
    }

    private static CameraDevice openCamera() {
        Camera2 cam2 = ReflectionHelpers.getStaticField(UnityBridge.class, "cam2");
        return cam2 == null ? null : ReflectionHelpers.getField(cam2, "cameraDevice");
    }

    private static boolean opened(String id) {
        return Host.await(() -> openCamera() != null && id.equals(openCamera().getId()));
    }

    @Test
    public void initNeedsContextAndActivity() {
        ReflectionHelpers.setStaticField(UnityBridge.class, "mano", null);
        UnityBridge.setActivity(null);
        UnityBridge.init("game-key", IxsaLio.RGB_FORMAT);
        assertNull(ReflectionHelpers.getStaticField(UnityBridge.class, "mano"));
    }

    @Test
    public void requestPermissionsAsksForCameraAndNetworkWhenMissing() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        UnityBridge.requestPermissions();
        assertEquals(1001, shadowOf(game).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_NETWORK_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void resumeOpensTheBackCameraAndSwitchCameraTheFront() {
        UnityBridge.Resume();
        assertEquals("Resume", ShadowToast.getTextOfLatestToast());
        assertTrue(opened("0"));
        UnityBridge.switchCamera();
        assertTrue(opened("1"));
        UnityBridge.Pause();
        assertNull(openCamera());
    }

    @Test
    public void postedFramesGiveResultsAndFrameInput() {
        UnityBridge.activateARCore(true);
        UnityBridge.Resume();
        assertNull(openCamera());
        assertNull(UnityBridge.getManoData());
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
        UnityBridge.Calibrate();
        assertTrue(UnityBridge.isCalibrating());
        assertEquals(IxsaLio.BACKGROUND_RED, data.getBackgroundMode());
        assertEquals(IxsaLio.LEFT_HAND, data.getHand());
    }

    private void storeCalibration(long age) {
        game.getSharedPreferences("CalibrationData", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - age)
                .putInt("low_boundary", 10)
                .putInt("background_mode", IxsaLio.BACKGROUND_RED)
                .apply();
    }

    @Test
    public void recentCalibrationIsRestoredOnResume() {
        storeCalibration(60 * 60 * 1000);
        UnityBridge.Resume();
        assertEquals("Started in Red mode", ShadowToast.getTextOfLatestToast());
        UnityBridge.postFrame(new byte[320 * 240 * 4]);
        assertEquals(IxsaLio.BACKGROUND_RED, UnityBridge.getManoData().getBackgroundMode());
    }

    @Test
    public void calibrationOlderThanTwoHoursIsIgnored() {
        storeCalibration(3 * 60 * 60 * 1000);
        UnityBridge.Resume();
        assertEquals("Resume", ShadowToast.getTextOfLatestToast());
        UnityBridge.postFrame(new byte[320 * 240 * 4]);
        assertEquals(IxsaLio.BACKGROUND_NORMAL, UnityBridge.getManoData().getBackgroundMode());
    }

    @Test
    public void depthCameraFlagsThePhoneCameraAndFisheyeIsNotSupported() {
        UnityBridge.Resume();
        assertTrue(opened("0"));
        Camera2 cam2 = ReflectionHelpers.getStaticField(UnityBridge.class, "cam2");
        UnityBridge.setPmdUsage(true);
        assertEquals("Switching to PMD", ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) ReflectionHelpers.getField(cam2, "pmdUsage"));
        UnityBridge.setPmdUsage(false);
        assertTrue(cam2 != ReflectionHelpers.getStaticField(UnityBridge.class, "cam2"));
        assertTrue(opened("0"));
        UnityBridge.setFisheyeUsage(true);
        assertEquals("This feature is not supported yet", ShadowToast.getTextOfLatestToast());
    }
}
