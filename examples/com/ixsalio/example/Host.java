package com.ixsalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.TextureView;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;
import com.ixsalio.cameramanager.Camera2;
import com.ixsalio.picoflexxmanager.Picoflexx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part, played under Robolectric: the permission answer, the phone's cameras, the
 * window's surface and the Tango or USB device. The examples and the tests share it.
 */
public final class Host {

    private static int toastsSeen;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's back camera "0" and front camera "1". */
    public static void addCameras() {
        CameraManager manager = app().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** The id of the camera that cam2 has open with its repeating capture running, or null. */
    public static String capturingCamera(Camera2 cam2) {
        if (cam2 == null || ReflectionHelpers.getField(cam2, "captureSession") == null) {
            return null;
        }
        CameraDevice device = ReflectionHelpers.getField(cam2, "cameraDevice");
        return device == null ? null : device.getId();
    }

    /** Answers the last permission request, which asks for the camera, as the system's dialog does. */
    public static void answerCameraPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Launches the example app with its key and source; answers the permission when grant is not null. */
    public static <T extends ExampleActivity> ActivityController<T> launch(Class<T> app, String key, String source, Boolean grant) {
        Intent intent = new Intent(app(), app)
                .putExtra(ExampleActivity.EXTRA_KEY, key)
                .putExtra(ExampleActivity.EXTRA_SOURCE, source);
        ActivityController<T> controller = Robolectric.buildActivity(app, intent).create();
        if (grant != null) {
            answerCameraPermission(controller.get(), grant);
        }
        if (!controller.get().isFinishing()) {
            controller.start().resume();
        }
        idle();
        return controller;
    }

    /** The window's surface for a texture view becomes available. */
    public static void makeSurfaceAvailable(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
    }

    /** A USB device of the given vendor, with or without its permission. */
    public static UsbDevice addUsbDevice(int vendorId, boolean granted) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x3, 0, 0, 0, "maker", "depth camera",
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /**
     * The system's answer to the USB permission request that picoflexx made: the grant goes through
     * the PendingIntent it handed to UsbManager.requestPermission. Without a request, nothing is sent.
     */
    public static void grantUsbPermission(Picoflexx picoflexx, UsbDevice device) throws PendingIntent.CanceledException {
        PendingIntent request = ReflectionHelpers.getField(picoflexx, "mUsbPi");
        if (request == null) {
            return;
        }
        shadowOf(app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        request.send(app(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    /** The Tango device's point cloud of x, y, depth, confidence values. */
    public static boolean supplyPointCloud(float[] values) {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.numPoints = values.length / 4;
        cloud.points = FloatBuffer.wrap(Arrays.copyOf(values, cloud.numPoints * 4));
        return Tango.supplyPointCloud(cloud);
    }

    /** The Tango device's colour image: NV21 of one grey. */
    public static boolean supplyImage(int width, int height) {
        TangoImageBuffer image = new TangoImageBuffer();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        image.data = ByteBuffer.wrap(nv21);
        image.width = width;
        image.height = height;
        return Tango.supplyImage(image);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for work on the camera's background thread. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
        return condition.getAsBoolean();
    }

    /** Prints the toast shown since the last call, if any. */
    public static void printToast() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
