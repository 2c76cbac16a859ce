/*
 * Runs the example activity under Robolectric and checks its camera sources end to end: the
 * runtime permission answer, phone cameras opening once the preview surface is available, depth
 * frames from the Tango and USB depth sources, and the stores handed to the app. Each test goes
 * through launch(), which adds cameras to the host and then starts the activity with a source name
 * and a permission answer. The After method stops the camera so no capture outlives its test.
 * Camera state is read from the private cam2 and picoflexx fields. Host pushes frames in, and
 * Host.idle or Host.await lets queued work run before the assertions.
 */
package com.ixsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.util.Size;

import com.ixsalio.IxsalioActivity.CAMERA_INDEX;
import com.ixsalio.example.ExampleActivity;
import com.ixsalio.example.Host;
import com.ixsalio.picoflexxmanager.Picoflexx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IxsalioActivityTest {

    /** The example app, keeping each store it receives. */
    public static class RecordingActivity extends ExampleActivity {
        /**
         * Stores in the order onIxsalioStoreUpdated received them, so frame numbers can be checked
         * in sequence.
         */
        final List<IxsalioStore> stores = new ArrayList<>();

        @Override
        protected void onIxsalioStoreUpdated(IxsalioStore store) {
            stores.add(store);
        }
    }

    private RecordingActivity app;
    private ActivityController<RecordingActivity> controller;

    /**
     * grant true or false answers the camera permission request; the tests pass null where no
     * camera may open.
     */
    private void launch(String source, Boolean grant) {
        Host.addCameras();
        controller = Host.launch(RecordingActivity.class, "app-key", source, grant);
        app = controller.get();
    }

    @After
    public void stop() {
        if (app != null) {
            app.stopCamera();
        }
    }

    private String capturingCamera() {
        // Null while no camera of cam2 is capturing, otherwise the id of the capturing one.
        return Host.capturingCamera(ReflectionHelpers.getField(app, "cam2"));
    }

    @Test
    public void refusedPermissionEndsTheAppWithAToast() {
        launch("BACK", false);
        assertEquals(1001, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals("Camera permission denied. Shutting down the application", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
    }

    @Test
    public void phoneCameraOpensOnceTheSurfaceIsAvailableAndSwitchesAndStops() {
        launch("BACK", true);
        // The camera waits for the preview surface, so nothing captures until Host makes the
        // surface available.
        assertNull(capturingCamera());
        // The preview view is laid out at the full display width.
        assertEquals(Host.app().getResources().getDisplayMetrics().widthPixels, app.getAutoFitTextView().getLayoutParams().width);
        Host.makeSurfaceAvailable(app.getAutoFitTextView());
        assertTrue(Host.await(() -> "0".equals(capturingCamera())));

        // the surface stays available: the front camera opens at once
        app.startCamera(CAMERA_INDEX.FRONT);
        assertTrue(Host.await(() -> "1".equals(capturingCamera())));

        app.stopCamera();
        assertNull(capturingCamera());
    }

    @Test
    public void withoutPermissionNoCameraOpens() {
        launch("BACK", null);
        assertEquals(1001, shadowOf(app).getLastRequestedPermission().requestCode);
        // Without a granted permission, cam2 is never created.
        assertNull(ReflectionHelpers.getField(app, "cam2"));
    }

    @Test
    public void tangoPointCloudsBecomeStoresInOrderMappedToColourSpaceUntilPause() {
        launch("TANGO", true);
        // The engine's empty result puts the palm at depth pixel (0, 0); this point projects there
        // at depth 2 m: x = -CX * z / F, y = -CY * z / F.
        float depth = 2f;
        // Eight floats are two points of x, y, depth and confidence. For the first point, x = 112
        // × 2 / 174.30 ≈ 1.285 and y ≈ 0.987.
        float[] cloud = {112 * depth / 174.30f, 86 * depth / 174.30f, depth, 1f, 0.1f, 0.1f, 1f, 1f};
        assertTrue(Host.supplyPointCloud(cloud));
        assertTrue(Host.supplyPointCloud(cloud));
        // Host.idle runs the work the two clouds queued, so both stores exist before the
        // assertions.
        Host.idle();

        assertEquals(2, app.stores.size());
        assertEquals(1, app.stores.get(0).getFrameNumber());
        assertEquals(2, app.stores.get(1).getFrameNumber());
        assertEquals(IxsaLio.FLAG_TEXT_LICENSE_ACCESS_DENIED, app.stores.get(1).getFlagText());
        IxsaLio mano = ReflectionHelpers.getField(app, "mano");
        // fx (0 - 112) / F + 0.01 fx / z + cx over the 1920 wide colour image
        assertEquals((1040 * -112 / 174.30f + 0.01f * 1040 / depth + 960) / 1920, mano.palm_center_x, 1e-4);
        // The vertical term has no offset: 1040 × -86 / 174.30 ≈ -513.14, plus 540 gives ≈ 26.86,
        // and dividing by 1080 gives ≈ 0.0249.
        assertEquals((1040 * -86 / 174.30f + 540) / 1080, mano.palm_center_y, 1e-4);

        controller.pause();
        // After pause the Tango listener is gone, so a supplied cloud finds no receiver.
        assertFalse(Host.supplyPointCloud(cloud));
    }

    @Test
    public void depthCameraWithPermissionOpensAtItsSensorSize() {
        Host.addUsbDevice(0x1C28, true);
        launch("BACK", true);
        app.setPicoflexxModes(1, 1);
        assertTrue(app.startCamera(CAMERA_INDEX.PICOFLEXX));
        // The resolution reported once started is the depth sensor's 224 × 172.
        assertEquals(new Size(224, 172), app.getPicoflexxResolution());
    }

    @Test
    public void switchingToThePhoneCameraStopsTheDepthSource() {
        Host.addUsbDevice(0x1C28, true);
        launch("TANGO", true);
        app.startCamera(CAMERA_INDEX.BACK);
        // Switching to a phone camera disconnects the Tango listener, so the cloud is refused.
        assertFalse(Host.supplyPointCloud(new float[]{0.1f, 0.1f, 1f, 1f}));

        Picoflexx picoflexx = ReflectionHelpers.getField(app, "picoflexx");
        assertTrue(app.startCamera(CAMERA_INDEX.PICOFLEXX));
        app.startCamera(CAMERA_INDEX.FRONT);
        // Starting the front camera closes the depth camera opened just before.
        assertFalse(picoflexx.isOpened());
        // the receiver was unregistered by the pause above
        picoflexx.onDestroy();
    }

    @Test
    public void depthCameraOpensWhenThePermissionBroadcastArrives() throws Exception {
        UsbDevice device = Host.addUsbDevice(0x058B, false);
        launch("BACK", true);
        // The device has no USB permission, so starting fails and no resolution is known until the
        // permission broadcast arrives.
        assertFalse(app.startCamera(CAMERA_INDEX.PICOFLEXX));
        assertNull(app.getPicoflexxResolution());
        Host.grantUsbPermission(ReflectionHelpers.getField(app, "picoflexx"), device);
        // The broadcast alone opens the depth camera; startCamera is not called again.
        assertEquals(new Size(224, 172), app.getPicoflexxResolution());
    }

    @Test
    public void withoutDepthCameraAToastAndThePhoneCamera() {
        Host.addUsbDevice(0x1234, true);
        launch("PICOFLEXX", true);
        // A USB device with a different id is not taken as the depth camera. The app shows a toast
        // and falls back to the back phone camera once the surface is available.
        assertEquals("Picoflexx is not connected to this device", ShadowToast.getTextOfLatestToast());
        assertNull(app.getPicoflexxResolution());
        Host.makeSurfaceAvailable(app.getAutoFitTextView());
        assertTrue(Host.await(() -> "0".equals(capturingCamera())));
    }

    @Test
    public void controlsReachTheEngineAndTheStoreReadsItsHand() {
        launch("TANGO", true);
        app.setBackgroundMode(IxsaLio.BACKGROUND_YELLOW);
        app.changeHand(IxsaLio.RIGHT_HAND);
        // The controls are set before the first cloud, so the store built from it reflects them.
        app.calibrate();
        Host.supplyPointCloud(new float[]{0.1f, 0.1f, 1f, 1f});
        Host.idle();

        IxsalioStore store = app.stores.get(0);
        assertEquals(IxsaLio.BACKGROUND_YELLOW, store.getCurrentBackground());
        assertEquals(IxsaLio.RIGHT_HAND, ((IxsaLio) ReflectionHelpers.getField(app, "mano")).getHand());
        assertEquals(IxsaLio.FLAG_LICENSE_ACCESS_DENIED, store.getFlag());
        // The store hands out hands like an iterator: there is one hand here, it is exhausted
        // after getNextHand, and reset rewinds to the same object.
        assertTrue(store.hasNextHand());
        Hand hand = store.getNextHand();
        assertFalse(store.hasNextHand());
        store.reset();
        assertTrue(store.hasNextHand());
        assertEquals(hand, store.getNextHand());
        // With the licence denied, the hand carries no fingers.
        assertFalse(hand.getFingers().hasNext());
        assertNotNull(store.getRgbImage());
        // The frame stays at 320 × 240 pixels.
        assertEquals(320 * 240, store.getFrameWidth() * store.getFrameHeight());
    }
}
