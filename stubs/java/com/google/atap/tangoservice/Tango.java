package com.google.atap.tangoservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.util.ArrayList;

/**
 * Stand-in for the Tango service (no registry serves it), with the members TangoBridge uses. The
 * service runs the connect Runnable once it is bound and keeps the listeners it is given; whoever
 * plays the device hands point clouds and colour images to them through supplyPointCloud and
 * supplyImage.
 */
public class Tango {

    public static final int TANGO_CONFIG_DEFAULT = 0;

    private static OnTangoUpdateListener updateListener;
    private static OnFrameAvailableListener frameListener;
    private TangoConfig config;

    public interface OnTangoUpdateListener {
        void onPoseAvailable(TangoPoseData pose);

        void onPointCloudAvailable(TangoPointCloudData pointCloud);

        void onXyzIjAvailable(TangoXyzIjData xyzIj);

        void onFrameAvailable(int cameraId);
    }

    public interface OnFrameAvailableListener {
        void onFrameAvailable(TangoImageBuffer imageBuffer, int cameraId);
    }

    public Tango(Context context, Runnable onBound) {
        new Handler(Looper.getMainLooper()).post(onBound);
    }

    public TangoConfig getConfig(int configType) {
        return config != null ? config : new TangoConfig();
    }

    public void connect(TangoConfig config) {
        this.config = config;
    }

    public void setRuntimeConfig(TangoConfig config) {
        this.config = config;
    }

    public void connectListener(ArrayList<TangoCoordinateFramePair> framePairs, OnTangoUpdateListener listener) {
        updateListener = listener;
    }

    public void experimentalConnectOnFrameListener(int cameraId, OnFrameAvailableListener listener) {
        frameListener = listener;
    }

    public void disconnectCamera(int cameraId) {
        frameListener = null;
    }

    public void disconnect() {
        updateListener = null;
        frameListener = null;
        config = null;
    }

    /**
     * Hands a point cloud of the device to the connected listener; returns false when none is.
     */
    public static boolean supplyPointCloud(TangoPointCloudData pointCloud) {
        OnTangoUpdateListener listener = updateListener;
        if (listener == null) {
            return false;
        }
        listener.onPointCloudAvailable(pointCloud);
        return true;
    }

    /**
     * Hands a colour image of the device to the connected listener; returns false when none is.
     */
    public static boolean supplyImage(TangoImageBuffer image) {
        OnFrameAvailableListener listener = frameListener;
        if (listener == null) {
            return false;
        }
        listener.onFrameAvailable(image, TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
        return true;
    }
}
