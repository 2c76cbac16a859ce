/*
 * Drives a USB depth camera through native code that is initialised with a key and the shared
 * IxsaLio instance. openCamera scans the attached USB devices for two vendor ids. If the app
 * already holds permission for the device, the camera is opened at once; otherwise permission is
 * requested and the broadcast receiver finishes the open when it is granted. Opening passes the
 * connection's file descriptor, the vendor and product ids and the two modes to the native side,
 * which returns the resolution; the camera counts as opened when the width is positive. Resume
 * registers the receiver, and Pause closes the native session and the connection and unregisters
 * it.
 */
package com.ixsalio.picoflexxmanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Size;

import com.ixsalio.IxsaLio;

import java.util.HashMap;
import java.util.Iterator;

public class Picoflexx {

    private static final String TAG = "PicoFlex";
    /**
     * Device last granted permission; performUsbPermissionCallback sets it and opens it.
     */
    UsbDevice approved_device;
    private UsbManager manager;
    private UsbDeviceConnection usbConnection;
    private static final String ACTION_USB_PERMISSION = "ACTION_ROYALE_USB_PERMISSION";
    private PendingIntent mUsbPi;
    /**
     * Set only when OpenCameraNative returns a positive width; Pause clears it.
     */
    boolean m_opened;
    /**
     * This and mm_mode are copied from openCamera's arguments and read when the device is opened,
     * which may happen later, in the permission broadcast.
     */
    int operation_mode;
    int mm_mode;
    /**
     * Operation mode codes passed unchanged to OpenCameraNative as operation_mode.
     */
    public static final int OPERATION_MODE_9_5FPS_2000      = 0;
    public static final int OPERATION_MODE_9_10FPS_1000     = 1;
    public static final int OPERATION_MODE_9_15FPS_700      = 2;
    public static final int OPERATION_MODE_9_25FPS_450      = 3;
    public static final int OPERATION_MODE_5_35FPS_600      = 4;
    public static final int OPERATION_MODE_5_45FPS_500      = 5;
    public static final int OPERATION_MODE_MIXED_30_5       = 6;

    /**
     * Codes passed unchanged to OpenCameraNative as mm_mode.
     */
    public static final int GRAYSCALE_MMmode                = 0;
    public static final int DEPTH_DATA_MMmode               = 1;
    int[] resolution;
    int scaleFactor;
    boolean isCam_available;
    Context context;
    Activity activity;
    IxsaLio mano;
    String key;

    /**
     * Handles only the permission action created in isCameraAvailable; a grant with a device opens
     * it, and a denial is just logged.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        performUsbPermissionCallback(device);
                    }
                } else {
                    Log.d(Picoflexx.TAG, "permission denied for device" + device);
                }
            }
        }
    };


    public Picoflexx(Context context, Activity act, String key, IxsaLio mano) {
        this.context = context;
        this.activity = act;
        this.mano = mano;
        // Calls a native method, so if the libraries failed to load in the static block,
        // construction throws UnsatisfiedLinkError.
        init(key, context, mano);
    }


    public void Pause() {
        Log.e(TAG, "PICOFLEXX HAS STOPPED");
        // Only an opened session is torn down. When nothing is open, the receiver registered by
        // Resume stays registered.
        if (m_opened) {
            Log.e(TAG, "PICOFLEXX is openned, closing");
            CloseCameraNative();
            usbConnection.close();
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            try {
                activity.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                System.out.println("Caught an IllegalArgumentException..." + e.getMessage());
            }
            m_opened = false;
        } else {
            Log.e(TAG, "PICOFLEXX is no openned");
        }
    }

    public void Resume() {
        if (mUsbReceiver != null)
            activity.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    /**
     * As in Pause, unregistering a receiver that is not registered is caught.
     */
    public void onDestroy() {
        if (mUsbReceiver != null) {
            try {
                activity.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                System.out.println("Caught an IllegalArgumentException..." + e.getMessage());
            }
        }
        if (usbConnection != null)
            usbConnection.close();
    }

    /**
     * The modes are stored before the scan because the open, immediate or later, reads them from
     * the fields.
     */
    public boolean openCamera(int op_mode, int mode) {
        operation_mode = op_mode;
        mm_mode = mode;
        isCam_available = isCameraAvailable();
        if (isCam_available) {
            Log.d(TAG, "PicoFlexx is available");
        } else {
            Log.e(TAG, "PicoFlexx is not available");
        }
        // The availability result is only logged; the caller gets the opened flag, which is true
        // only when permission was already held and the native open succeeded.
        return m_opened;
    }

    private void performUsbPermissionCallback(UsbDevice device) {
        approved_device = device;
        Log.i(TAG, "permission granted for: " + device.getDeviceName());
        if (mano == null) {
            Log.e(TAG, "IxsaLio instance cannot be null");
        } else {
            manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbConnection = manager.openDevice(approved_device);
            if (usbConnection != null) {
                int fd = usbConnection.getFileDescriptor();
                // The native side returns at least width and height; index 0 is read as the width.
                resolution = OpenCameraNative(fd, approved_device.getVendorId(), approved_device.getProductId(), operation_mode, mm_mode);
                if (resolution[0] > 0) {
                    m_opened = true;
                    Log.d(TAG, "Camera opened " + resolution[0] + ", " + resolution[1]);
                }
            } else {
                Log.e(TAG, "usbConnection is null");
            }
        }
    }

    private boolean isCameraAvailable() {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        boolean found = false;
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Devices with any other vendor id are skipped.
            if (device.getVendorId() != 0x1C28 && device.getVendorId() != 0x058B) {
                continue;
            } else {
                Log.i(TAG, "royale device found");
                found = true;
                if (!manager.hasPermission(device)) {
                    Intent intent = new Intent(ACTION_USB_PERMISSION);
                    intent.setAction(ACTION_USB_PERMISSION);
                    // A broadcast PendingIntent carrying ACTION_USB_PERMISSION, which mUsbReceiver
                    // matches.
                    mUsbPi = PendingIntent.getBroadcast(context, 0, intent, 0);
                    manager.requestPermission(device, mUsbPi);
                } else {
                    performUsbPermissionCallback(device);
                }
                // Only the first matching device is used.
                break;
            }
        }
        if (!found) {
            Log.e(TAG, "Picoflexx device not found!!!");
        } else {
            Log.d(TAG, "PicoFlexx is available");
        }
        return found;
    }

    public boolean isOpened() {
        return m_opened;
    }

    /**
     * The last opened resolution is kept after Pause, because resolution is never cleared.
     */
    public Size getResolution() {
        Size res = null;
        if (resolution != null) {
            res = new Size(resolution[0], resolution[1]);
        } else {
            Log.d(TAG, "PicoFlexx get resolution is null");
        }
        return res;
    }

    private native void init(String key, Context ctx, IxsaLio mano);

    public native void CloseCameraNative();

    public native int[] OpenCameraNative(int fid, int vendorID, int productID, int operation_mode, int mm_mode);

    static {
        // The three libraries load once, when the class is initialised. A failure is only logged,
        // so later native calls throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("spectre3");
            System.loadLibrary("usb_android");
            System.loadLibrary("royale");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Error loading IxsaLio Library \n" + e);
        }
    }

}
