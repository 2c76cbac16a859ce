/*
 * Connects to the Tango service, passes depth point clouds to the IxsaLio instance, and converts
 * its hand results into normalized color-camera coordinates. It also forwards each color frame as
 * a Bitmap. openCamera creates the Tango object, whose ready callback configures and connects the
 * service, reads the color intrinsics and then registers both listeners through startupTango.
 * onPause disconnects. Connect and disconnect hold the same monitor and share mIsConnected, so
 * they cannot interleave. The cloud callback rewrites the IxsaLio result fields in place after
 * processTangoFrame, so readers of those fields see RGB-space values once the callback returns.
 */
package com.ixsalio.tangomanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.view.Surface;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoErrorException;
import com.google.atap.tangoservice.TangoInvalidException;
import com.google.atap.tangoservice.TangoOutOfDateException;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.TangoXyzIjData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;
import com.ixsalio.IxsaLio;
import com.projecttango.tangosupport.TangoPointCloudManager;
import com.projecttango.tangosupport.TangoSupport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Feeds Tango depth and color frames into IxsaLio, then maps the hand results from depth-image
 * space into normalized RGB-image space.
 */
public class TangoBridge
{

    Context m_context;
    Activity m_activity;
    IxsaLio m_mano;
    /**
     * Set only after a complete successful connect and cleared by onPause; it is read and written
     * only while holding the bridge's monitor.
     */
    private boolean mIsConnected = false;
    private Tango mTango;
    private TangoConfig mConfig;
    /**
     * Created once in the constructor and given every incoming cloud, whether or not the cloud has
     * points.
     */
    private TangoPointCloudManager mPointCloudManager;
    private static final String LOG_TAG = "Tango";

    // Depth Image Size
    private int DEPTH_HEIGHT = 172, DEPTH_WIDTH = 224;

    // Depth Camera Intrinsic
    private float CAMERA_CX = 112, CAMERA_CY = 86, CAMERA_F = 174.30f;

    // Distance between RGB camera and Depth camera for tango
    private float DIST_2CAM = 0.01f;//in meter

    // RGB camera Intrinsics
    private TangoCameraIntrinsics intrinsics;

    // The current image buffer
    private volatile TangoImageBuffer mCurrentImageBuffer;

    /**
     * Initialization
     */
    public TangoBridge(Context context, Activity act, IxsaLio mano)
    {
        Log.d(LOG_TAG, "Tango Constructor");
        m_context = context;
        m_activity = act;
        m_mano = mano;
        // The manager is built here rather than on connect, so the same instance is kept across
        // later openCamera calls.
        mPointCloudManager = new TangoPointCloudManager();
    }

    /**
     * Close Camera
     */
    public void onPause()
    {
        // Synchronize against concurrent disconnects.
        synchronized (this)
        {
            if (mIsConnected)
            {
                try
                {
                    // Cleared before the calls so that, if disconnect throws, the bridge still
                    // counts as disconnected and a later onPause does not try again.
                    mIsConnected = false;
                    // The color camera is disconnected before the service itself; it is the camera
                    // the frame listener in startupTango is attached to.
                    mTango.disconnectCamera(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
                    mTango.disconnect();
                    // With the reference dropped, openCamera must run again before any Tango call
                    // can be made.
                    mTango = null;
                } catch (TangoErrorException e)
                {
                    Log.e(LOG_TAG, "Error of Closing Tango", e);
                }
            }
        }
    }
    /**
     * Open Tango
     */
    public boolean openCamera()
    {
        // Only a missing native library makes this false. Connection errors inside the Runnable
        // are just logged, so true does not mean the service is connected.
        boolean is_camera_open = true;
        try
        {
            mTango = new Tango(m_activity, new Runnable()
            {
                @Override
                public void run() {
                    // Uses the same monitor as onPause, so a pause cannot run in the middle of the
                    // connect sequence.
                    synchronized (TangoBridge.this)
                    {
                        try
                        {
                            mConfig = setupTangoConfig(mTango);
                            mTango.connect(mConfig);
                            // TangoSupport is initialized after connect and before the intrinsics
                            // are queried through it.
                            TangoSupport.initialize(mTango);
                            intrinsics = TangoSupport.getCameraIntrinsicsBasedOnDisplayRotation(
                                    TangoCameraIntrinsics.TANGO_CAMERA_COLOR, Surface.ROTATION_90);
                            // The listeners start once intrinsics is set, which the point cloud
                            // mapping reads.
                            startupTango();
                            // Reached only when every step above succeeds. Any caught exception
                            // leaves the flag false, so onPause skips the disconnect.
                            mIsConnected = true;
                        } catch (TangoOutOfDateException e)
                        {
                            Log.e(LOG_TAG, "Tango Out of Date Exception", e);
                        } catch (TangoErrorException e)
                        {
                            Log.e(LOG_TAG, "Tango Error Exception", e);
                        } catch (TangoInvalidException e)
                        {
                            Log.e(LOG_TAG, "Tango Invalid Exception", e);
                        }
                    }
                }
            });
        } catch (UnsatisfiedLinkError e)
        {
            Log.e(LOG_TAG, "TangoLib not found - UnsatisfiedLinkError " + e.getMessage());
            is_camera_open = false;
        }
        return is_camera_open;
    }

    /**
     * configure the Tango service
     */
    private TangoConfig setupTangoConfig(Tango tango)
    {
        TangoConfig config = tango.getConfig(Tango.TANGO_CONFIG_DEFAULT);
        config.putBoolean("config_enable_color_camera", true);
        config.putBoolean("config_enable_depth", true);
        // Point cloud mode delivers four floats per point, which the cloud callback relies on when
        // it walks the buffer with stride 4.
        config.putInt("config_depth_mode", TangoConfig.TANGO_DEPTH_MODE_POINT_CLOUD);

        config.putBoolean("config_enable_low_latency_imu_integration", true);
        config.putBoolean("config_enable_drift_correction", true);
        return config;
    }

    /**
     * Start tango and connect Point Cloud and Yuv RGB
     */
    private void startupTango() {
        // Select coordinate frame pairs
        final ArrayList<TangoCoordinateFramePair> framePairs =
                new ArrayList<TangoCoordinateFramePair>();

        // Attach Point Cloud listener and start cloud data manager
        mTango.connectListener(framePairs, new Tango.OnTangoUpdateListener() {
            @Override
            public void onPoseAvailable(final TangoPoseData pose) {
            }

            @Override
            public void onPointCloudAvailable(final TangoPointCloudData pointCloud) {
                try {
                    // Runs for empty clouds too; only the hand processing below is skipped when
                    // numPoints is zero.
                    mPointCloudManager.updatePointCloud(pointCloud);
                    if (pointCloud.numPoints != 0) {

                        //Get Points (x, y, depth, confidence)
                        float[] points = new float[pointCloud.points.capacity()];
                        pointCloud.points.get(points);
                        // Must run before the reads below, because the palm center and point
                        // arrays come from this call and are still in normalized depth-image
                        // space.
                        m_mano.processTangoFrame(points, pointCloud.numPoints);

                        //Get approximate distance of palm
                        float hand_z=1;
                        // Scales the palm center from the 0..1 range to depth pixels. For example,
                        // 0.5 gives pcx 112 and pcy 86, the depth principal point.
                        int pcx = (int)(m_mano.getPalmCenterX()*(DEPTH_WIDTH));
                        int pcy = (int)(m_mano.getPalmCenterY()*(DEPTH_HEIGHT));
                        // This is the number of floats, not points, so the loop steps by 4 to
                        // visit each point once.
                        int numPoints = pointCloud.numPoints*4;

                        // hand_z stays 1 if no projected point lands exactly on the palm pixel.
                        // When several points land there, the last one wins.
                        for(int i=0;i<numPoints; i+=4)
                        {
                            // Project the point onto the depth image
                            float tmp  = (-CAMERA_F/points[i+2]);
                            // Pinhole projection with a negated focal factor. For example, X 0.1
                            // and Z 0.5 give tmp -348.6 and x = (int)(112 - 34.86) = 77.
                            int x = (int)((points[i])*tmp+CAMERA_CX);
                            int y = (int)((points[i+1])*tmp+CAMERA_CY);
                            if (x == pcx && y == pcy)
                            {
                                hand_z = points[i+2];
                            }
                        }

                        // Map depth image coordinates to RGB image coordinates
                        m_mano.palm_center_x = ((float)intrinsics.fx*(DEPTH_WIDTH*m_mano.palm_center_x-CAMERA_CX)/CAMERA_F+DIST_2CAM*(float)intrinsics.fx/hand_z+(float)intrinsics.cx)/ intrinsics.width;
                        // Converts back to depth pixels and divides by CAMERA_F to get a ray
                        // slope. It then scales by the color fy, adds cy and divides by the color
                        // height. Unlike x, no camera-offset shift is added.
                        m_mano.palm_center_y = ((float)intrinsics.fy*(DEPTH_HEIGHT*m_mano.palm_center_y-CAMERA_CY)/CAMERA_F+(float)intrinsics.cy)/ intrinsics.height;
                        int y;
                        // Fingertips are interleaved x,y pairs, so half the array length is the
                        // count of tips; an odd trailing value would not be mapped.
                        int no_of_fingertip = m_mano.getFingerTips().length/2;
                        for(y = 0; y < no_of_fingertip; y++)
                        {
                            // Uses the same x mapping as the palm, which adds DIST_2CAM*fx/hand_z
                            // color pixels of parallax. With an input of 0.5 the first term is
                            // zero, so the result is (0.01*fx/hand_z + cx)/width.
                            m_mano.fingertips[y * 2] = ((float)intrinsics.fx*(DEPTH_WIDTH*m_mano.fingertips[y*2]-CAMERA_CX)/CAMERA_F+DIST_2CAM*(float)intrinsics.fx/hand_z+(float)intrinsics.cx)/intrinsics.width;
                            m_mano.fingertips[(y* 2)+1] = ((float)intrinsics.fy*(DEPTH_HEIGHT*m_mano.fingertips[(y* 2)+1]-CAMERA_CY)/CAMERA_F+(float)intrinsics.cy)/intrinsics.height;
                        }
                        // Contour points use the same interleaved layout and the same in-place
                        // mapping as the fingertips.
                        int no_of_contours = m_mano.contour_points.length/2;
                        for(y = 0; y < no_of_contours; y++)
                        {
                            m_mano.contour_points[y * 2] = ((float)intrinsics.fx*(DEPTH_WIDTH*m_mano.contour_points[y*2]-CAMERA_CX)/CAMERA_F+DIST_2CAM*(float)intrinsics.fx/hand_z+(float)intrinsics.cx)/intrinsics.width;
                            m_mano.contour_points[(y* 2)+1] = ((float)intrinsics.fy*(DEPTH_HEIGHT*m_mano.contour_points[(y* 2)+1]-CAMERA_CY)/CAMERA_F+(float)intrinsics.cy)/intrinsics.height;
                        }
                        // Inner points are mapped the same way, completing the conversion of every
                        // result array for this frame.
                        int no_of_inners = m_mano.inner_points.length/2;
                        for(y = 0; y < no_of_inners; y++)
                        {
                            m_mano.inner_points[y * 2] = ((float)intrinsics.fx*(DEPTH_WIDTH*m_mano.inner_points[y*2]-CAMERA_CX)/CAMERA_F+DIST_2CAM*(float)intrinsics.fx/hand_z+(float)intrinsics.cx)/intrinsics.width;
                            m_mano.inner_points[(y* 2)+1] = ((float)intrinsics.fy*(DEPTH_HEIGHT*m_mano.inner_points[(y* 2)+1]-CAMERA_CY)/CAMERA_F+(float)intrinsics.cy)/intrinsics.height;
                        }
                    }

                    // Runs on every cloud callback, empty or not. A failure here is logged and
                    // does not stop the outer handler.
                    try {
                        // Access TangoRuntime Configuration
                        TangoConfig runtimeConfig = mTango.getConfig(4);

                        runtimeConfig.putInt(
                                "config_runtime_depth_framerate", 30);

                        mTango.setRuntimeConfig(runtimeConfig);

                    } catch (TangoErrorException e) {
                        Log.e(LOG_TAG, "Tango API call error to configure higher depth frame rates",
                                e);
                    }
                } catch (TangoErrorException err) {
                    Log.e(LOG_TAG, "Tango API call error within the OpenGL render thread", err);
                }
            }

            @Override
            public void onXyzIjAvailable(TangoXyzIjData xyzIj)
            {

            }

            @Override
            public void onFrameAvailable(int cameraId) {
            }
        });

        // Uses the experimental per-frame buffer API, delivering raw color images independently of
        // the depth callback above.
        mTango.experimentalConnectOnFrameListener(TangoCameraIntrinsics.TANGO_CAMERA_COLOR, new Tango.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(TangoImageBuffer t, int i)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the remaining bytes out of the buffer, which advances the buffer's
                // position.
                byte[] b = new byte[t.data.remaining()];
                t.data.get(b);
                // The bytes are treated as NV21 with no row strides given, so width and height
                // alone define the layout.
                YuvImage yuvImage = new YuvImage(b, ImageFormat.NV21,  t.width, t.height, null);
                // The frame is encoded as a quality-50 JPEG so BitmapFactory can decode it, which
                // costs a full encode and decode per frame.
                yuvImage.compressToJpeg(new Rect(0, 0, t.width, t.height), 50, out);
                byte[] imageBytes = out.toByteArray();
                // An empty encode leaves nothing to decode, so that frame never reaches the
                // listener.
                if ( imageBytes.length <= 0 ) return;
                Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // The listener gets a newly decoded Bitmap each frame; the mapped hand results are
                // not attached to it.
                m_mano.getFrameListener().onFrameAvailable(image);
            }
        });
    }
}
