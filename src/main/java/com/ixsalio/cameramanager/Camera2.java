/*
 * Runs one camera2 capture at a time on its own handler thread. openCamera releases any earlier
 * camera, starts the thread, sizes the engine and an ImageReader, and asks CameraManager to open
 * the device. The state callback then builds a session on the reader's surface, plus the preview
 * texture when one exists, and applyModes starts the repeating request. Reader frames are packed
 * as NV21 and passed to IxsaLio unless pmdUsage is set. Opening, configuring, mode changes and
 * closing synchronize on this object, because the callbacks run on the background thread.
 */
package com.ixsalio.cameramanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.ixsalio.IxsaLio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the phone camera through android.hardware.camera2 on a background thread and hands each
 * frame to IxsaLio as NV21 bytes through processFrameB. With a texture view the camera also draws
 * into the view's surface and opens itself once that surface is available.
 */
public class Camera2 {

    private static final String TAG = "Camera2";
    /**
     * Size given to the preview texture's buffer; the ImageReader uses the width and height passed
     * to openCamera instead.
     */
    private Size previewSize;
    private Activity activity;
    private AutoFitTextureView mTextureView;
    private IxsaLio mano;
    /**
     * Updated by every openCamera call, so a later surface-available callback reopens the most
     * recently chosen camera.
     */
    private String cameraId;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;

    /**
     * Modes set before the capture runs are applied to the first request. Null leaves the
     * camera's default.
     */
    private Integer aeMode;
    private Integer afMode;
    private Integer awbMode;
    private Integer flashMode;
    /**
     * Volatile because the reader callback reads it on the background thread while setPMDusage
     * writes it from the caller's thread.
     */
    private volatile boolean pmdUsage = false;

    public Camera2(Size previewSize, Activity activity, AutoFitTextureView textureView, IxsaLio mano, String cameraId) {
        this.previewSize = previewSize;
        this.activity = activity;
        this.mTextureView = textureView;
        this.mano = mano;
        this.cameraId = cameraId;
        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera(IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, Camera2.this.cameraId);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            // A surface that is already present fires no available callback, so the camera is
            // opened here instead.
            if (mTextureView.isAvailable()) {
                openCamera(IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, cameraId);
            }
        }
    }

    /**
     * Opens the camera with frames of width by height, the size the engine is set to.
     */
    public synchronized void openCamera(int width, int height, String cameraId) {
        this.cameraId = cameraId;
        // Without the permission the call logs and returns before touching the old camera, so any
        // capture already running keeps going.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Camera permission not granted");
            return;
        }
        // Closing first ends the previous session, device, reader and thread, so switching cameras
        // does not leave two open at once.
        closeCamera();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mano.changeResolution(width, height);
        // Holds two buffered images. acquireLatestImage below takes the newest and discards older
        // ones, so a slow engine drops frames rather than queuing them.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                if (!pmdUsage) {
                    mano.processFrameB(toNV21(image));
                }
                // Closing returns the buffer to the reader; with only two, images left unclosed
                // would stop further frames.
                image.close();
            }
        }, backgroundHandler);
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // On failure the new thread and reader stay up but no device opens, so no frames
            // arrive until the next openCamera.
            Log.e(TAG, "Camera " + cameraId + " could not be opened", e);
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2.this) {
                // closeCamera may have run while the camera was opening
                if (imageReader == null) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                startCapture();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    private void startCapture() {
        try {
            List<Surface> surfaces = new ArrayList<Surface>();
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The reader's surface is always a target; the preview surface joins only once the
            // view has its SurfaceTexture.
            surfaces.add(imageReader.getSurface());
            if (mTextureView != null && mTextureView.getSurfaceTexture() != null) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                surfaces.add(new Surface(texture));
            }
            for (Surface surface : surfaces) {
                requestBuilder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (Camera2.this) {
                        // A closeCamera between session creation and configuration leaves
                        // cameraDevice null, and the session is then not kept.
                        if (cameraDevice == null) {
                            return;
                        }
                        captureSession = session;
                        applyModes();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Capture session configuration failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Capture could not start", e);
        }
    }

    /**
     * Puts the modes on the request and restarts the repeating capture with it, when one runs.
     */
    private synchronized void applyModes() {
        // Before the session is configured this does nothing; the stored modes are applied when
        // onConfigured calls here.
        if (requestBuilder == null || captureSession == null) {
            return;
        }
        if (aeMode != null) requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        if (afMode != null) requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        if (awbMode != null) requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
        if (flashMode != null) requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        try {
            // The new repeating request replaces the running one, so every mode change takes
            // effect on the following frames.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Repeating capture could not start", e);
        }
    }

    public void setMode(int ae, int af, int awb, boolean flash_on) {
        // Flash is either torch or off; setInitialModes alone leaves flashMode as it was, which is
        // null by default.
        flashMode = flash_on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF;
        setInitialModes(ae, af, awb);
    }

    public void setInitialModes(int ae, int af, int awb) {
        aeMode = ae;
        afMode = af;
        awbMode = awb;
        applyModes();
    }

    /**
     * While the depth camera is in use the frames of this camera are not handed to the engine.
     */
    public void setPMDusage(boolean value) {
        pmdUsage = value;
    }

    public synchronized void closeCamera() {
        // Closes the session, the device, then the reader, so nothing still targets the reader
        // when it closes. quitSafely lets messages already queued run before the thread stops.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        // Clearing the builder makes applyModes a no-op until a new session exists.
        requestBuilder = null;
    }

    /**
     * Packs a YUV_420_888 image as NV21: the Y plane, then V and U interleaved at half
     * resolution.
     */
    private static byte[] toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // One luma byte per pixel, plus a V and a U byte for each 2x2 block, with odd sizes
        // rounded up: 320x240 gives 76800 + 2*160*120 = 115200, and 5x3 gives 15 + 2*3*2 = 27.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int i = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[i++] = planeByte(planes[0], row, col);
            }
        }
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int col = 0; col < (width + 1) / 2; col++) {
                // YUV_420_888 stores U in plane 1 and V in plane 2, and NV21 puts V first.
                nv21[i++] = planeByte(planes[2], row, col);
                nv21[i++] = planeByte(planes[1], row, col);
            }
        }
        return nv21;
    }

    private static byte planeByte(Image.Plane plane, int row, int col) {
        ByteBuffer buffer = plane.getBuffer();
        // Row and pixel strides let the same code read planar or interleaved layouts and padded
        // rows. For chroma, row and col are already in half-resolution units.
        return buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
    }
}
