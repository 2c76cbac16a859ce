/*
 * Drives ExampleActivity through one scripted session under Robolectric, with every choice read
 * from system properties. It registers fake cameras and any USB device before launch, since the
 * activity starts its source on resume. It then plays the host's side for that source, calls the
 * activity's controls, feeds Tango data and stops the camera before pausing.
 */
package com.ixsalio.example;

import com.ixsalio.IxsaLio;
import com.ixsalio.IxsalioActivity.CAMERA_INDEX;
import com.ixsalio.cameramanager.Camera2;

import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example app under Robolectric with the input given on the command line (see README).
 * Surefire runs it only when asked by name: mvn test -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String key = System.getProperty("key", "");
        String source = System.getProperty("source", "BACK");
        // Only the exact value "deny" refuses the camera permission; any other value, or none,
        // grants it.
        boolean grant = !"deny".equals(System.getProperty("permission", "grant"));
        String usb = System.getProperty("usb", "");

        Host.addCameras();
        UsbDevice device = null;
        if (!usb.isEmpty()) {
            String[] parts = usb.split(":");
            // The usb property reads as id or id:granted. Integer.decode accepts decimal or
            // 0x-prefixed hex, and any second part other than "granted" leaves the device without
            // permission.
            device = Host.addUsbDevice(Integer.decode(parts[0]), parts.length > 1 && parts[1].equals("granted"));
            System.out.println("USB device " + parts[0] + ", permission " + (parts.length > 1 ? parts[1] : "asked"));
        }
        ActivityController<ExampleActivity> controller = Host.launch(ExampleActivity.class, key, source, grant);
        ExampleActivity app = controller.get();
        System.out.println("camera permission " + (grant ? "granted" : "refused"));
        Host.printToast();
        // A refused permission can finish the activity during launch, and none of the steps below
        // would then apply to it.
        if (app.isFinishing()) {
            System.out.println("the app has finished");
            return;
        }
        CAMERA_INDEX index = CAMERA_INDEX.valueOf(source);
        if (index == CAMERA_INDEX.BACK || index == CAMERA_INDEX.FRONT) {
            // Handing the view a surface fires the listener Camera2 set on it, which opens the
            // camera on its background thread. So the wait that follows polls for up to five
            // seconds.
            Host.makeSurfaceAvailable(app.getAutoFitTextView());
            Camera2 cam2 = ReflectionHelpers.getField(app, "cam2");
            Host.await(() -> Host.capturingCamera(cam2) != null);
            System.out.println("camera " + Host.capturingCamera(cam2) + " capturing; it delivers no frames under Robolectric");
        }
        if (index == CAMERA_INDEX.PICOFLEXX) {
            if (device != null && app.getPicoflexxResolution() == null) {
                Host.grantUsbPermission(ReflectionHelpers.getField(app, "picoflexx"), device);
            }
            System.out.println("Picoflexx resolution " + app.getPicoflexxResolution());
        }
        app.calibrate();
        app.changeHand(IxsaLio.LEFT_HAND);
        app.setBackgroundMode(Integer.parseInt(System.getProperty("background", String.valueOf(IxsaLio.BACKGROUND_RED))));
        for (String cloud : System.getProperty("clouds", "").split(";")) {
            // Clouds are separated by semicolons; blank ones are skipped, and a false return from
            // Host.supplyPointCloud is reported as no Tango connection.
            if (!cloud.trim().isEmpty() && !Host.supplyPointCloud(parse(cloud))) {
                System.out.println("Tango is not connected");
            }
        }
        for (String size : System.getProperty("images", "").split(",")) {
            if (!size.trim().isEmpty()) {
                String[] wh = size.trim().split("x");
                if (Host.supplyImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]))) {
                    System.out.println("Tango colour image " + size.trim() + " handed in");
                }
            }
        }
        Host.idle();
        Host.printToast();
        app.stopCamera();
        controller.pause();
        System.out.println("stopped");
    }

    private static float[] parse(String cloud) {
        // Values may be separated by commas, whitespace or both, so "1, 2 3" gives three floats; a
        // non-number throws NumberFormatException.
        String[] values = cloud.trim().split("[,\\s]+");
        float[] points = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            points[i] = Float.parseFloat(values[i]);
        }
        return points;
    }
}
