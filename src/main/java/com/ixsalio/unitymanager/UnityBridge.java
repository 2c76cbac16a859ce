package com.ixsalio.unitymanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraMetadata;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import com.ixsalio.IxsaLio;
import com.ixsalio.cameramanager.Camera2;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Bridge between IxsaLio SDK and Unity
 *
 */
public class UnityBridge extends UnityPlayerActivity
{
    /**
     * All state is static because Unity calls into these methods without an instance. setContext
     * and setActivity must be called before init.
     */
    static String TAG = "UnityBridge";
    static int previewSizeWidth = IxsaLio.WIDTH_DEFAULT;
    static int previewSizeHeight = IxsaLio.HEIGHT_DEFAULT;
    private static IxsaLio mano;

    private static final int IXSALIO_CAMERA_REQUEST_CODE = 1001;
    private static final int PERMISSION_NETWORK_STATE = 1;
    // To increment with each new frame
    static int frame_number = 0;

    //For PMD
    static boolean pmdActivated = false;

    static int currentCamera;
    static Context context = null;
    static Activity act = null;

    //Camera is opened and managed by IxsaLio
    static Camera2 cam2;

    // Last Frame RGB Raw data;
    static int[] mainFrame;
    static int[] mainFrameBinary;

    private static IxsaLio mano_to_return;

    static SharedPreferences sharedpreferences;

    /**
     * Keys within the "CalibrationData" shared preferences file read back in Resume.
     */
    static String LOW_BOUNDARY = "low_boundary";
    static String AE_MODE = "ae_mode";
    static String AF_MODE = "af_mode";
    static String AWB_MODE = "awb_mode";
    static String TIMESTAMP = "timestamp";
    static String CalibrationDataPref = "CalibrationData";

    /**
     * 7,200,000 ms is 2 hours, the longest age at which stored calibration is restored on Resume.
     */
    static long MAX_TIME_TO_SAVE_CALIBRATION_VALUES = 7200000;
    static String BACKGROUND_MODE = "background_mode";
    //The default value when opening the camera

    static int ae_mode=-1;
    static int af_mode=-1;
    static int awb_mode=-1;
    static int number_of_calibrations = 0;
    static String ae_mode_st="AUTO";
    static String af_mode_st="AUTO";
    static String awb_mode_st="AUTO";
    static boolean isCalibrating = false;

    static boolean isARCore = false;
    static int current_background_mode;

    /**
     * Sets parameters for SDK and also Camera Callbacks
     * Also loads the Calibration data SharedPrefs
     *
     * @param LicenseKey license key
     * @param image_format format of the frames
     */
    public static void init(String LicenseKey, int image_format)
    {
        isARCore = false;

        if(context == null || act == null)
        {
            // Without both, init returns before creating mano, and the methods that use mano will
            // then throw.
            Log.e(TAG,"Init, context and activity were NOT set correctly");
            return ;
        }

        // Cleared so getManoData returns null until the first processed frame arrives.
        mano_to_return   = null;
    	currentCamera = 0;
        // The default size matches previewSizeWidth and previewSizeHeight, which are used when the
        // camera is opened.
        mano = new IxsaLio(LicenseKey, IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, context, IxsaLio.UNITY_ANDROID_PLATFORM, image_format);
        sharedpreferences = act.getSharedPreferences(CalibrationDataPref, Context.MODE_PRIVATE);

        //Gets the frame available and connects it with the retrieved data
        mano.setFrameListener(new IxsaLio.IxsaLioFrameListener()
        {
            @Override
            public void onFrameProcessed(IxsaLio data)
            {
                mano_to_return = data;
                // Counts processed frames, not frames captured.
                frame_number++;
            }

            @Override
            public void onFrameAvailable(Bitmap frame)
            {
                Log.d(TAG,"New frame available");
            }
        });

        mainFrame = null;
        mainFrameBinary = null;
        
    }

    /**
     * Sets context
     *
     * @param con context
     */
    public static void setContext(Context con)
    {
    	context = con;
    }

    public static void requestPermissions()
    {
        if(act != null)
        {
            // The network-state permission is requested only together with the camera permission,
            // and only while the camera permission is missing.
            if(act.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA};
                act.requestPermissions(permissions, IXSALIO_CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Sets activity
     *
     * @param activity app activity
     */
    public static void setActivity(Activity activity)
    {
        act = activity;
    }

    /**
     * Activate ARCore
     *
     * @param value whether ARCore is used
     */
    public static void activateARCore(boolean value)
    {
        Log.d(TAG, "activateARCore ");
        isARCore = value;
        return;
    }


    /**
     * Sets the camera mode
     */
    public static void setCameraMode(int ae, int af, int awb, boolean flash_on)
    {
        //This is done manually no need to update shared preferences
        cam2.setMode(ae, af, awb, flash_on);

        //Update global vbles
        ae_mode = ae;
        af_mode = af;
        awb_mode = awb;

        return ;

    }

    /**
     * Sets the background mode
     */
    public static void setBackgroundMode(int val)
    {
        mano.setBackgroundMode(val);
    }

    /**
     * Selects the hand
     */
    public static void selectHand(int val)
    {
        mano.selectHand(val);
    }


    /**
     * Stops processing in case of onPause
     */
    public static void Pause()
    {
    	if(mano != null)
        {
            mano.pause();
        }

        if (cam2 != null)
        {
            cam2.closeCamera();
        }
    }

    /**
     * Restart processing in case of onResume
     */
    public static void Resume()
    {
        Log.d(TAG, "Resume ");
        // Resume shows toasts, so context must be set.
        Toast.makeText(context, "Resume", Toast.LENGTH_SHORT).show();
        if(!pmdActivated)
        {
            startRegularCamera();
        }else
        {
            startPicoFlex();
        }

        if(cam2 != null)
        {
            //In case settings have been defined
            long ts = sharedpreferences.getLong(TIMESTAMP, -1);
            int low_b = sharedpreferences.getInt(LOW_BOUNDARY, -1);

            // Both the timestamp and the low boundary must be stored. A missing background or
            // camera mode falls back to a default below.
            boolean calibrationDataStored = (ts != -1) && (low_b != -1);
            // With no stored timestamp this difference is the current time plus 1, but
            // calibrationDataStored is already false.
            long diff = System.currentTimeMillis()-ts;
            if(calibrationDataStored && diff <= MAX_TIME_TO_SAVE_CALIBRATION_VALUES)
            {
                int back_mode = sharedpreferences.getInt(BACKGROUND_MODE, -1);

                //Sets in SDK too
                if(back_mode == -1) back_mode = IxsaLio.BACKGROUND_NORMAL;

                mano.setBackgroundMode(back_mode);
                String st = "";
                switch(back_mode)
                {
                    case IxsaLio.BACKGROUND_NORMAL:
                        st = "Normal";
                        break;
                    case IxsaLio.BACKGROUND_RED:
                        st = "Red";
                        break;
                    case IxsaLio.BACKGROUND_YELLOW:
                        st = "Yellow-Blue";
                        break;
                    case IxsaLio.BACKGROUND_BROWN_DARKRED:
                        st = "Brown Dark-Red";
                        break;
                    case IxsaLio.BACKGROUND_AUTO:
                        st = "Auto";
                        break;
                    default:
                        st = "Background Mode not found";
                }
                Toast.makeText(context,"Started in "+st+" mode" , Toast.LENGTH_SHORT).show();

                af_mode = sharedpreferences.getInt(AF_MODE, -1);
                awb_mode = sharedpreferences.getInt(AWB_MODE, -1);
                ae_mode = sharedpreferences.getInt(AE_MODE, -1);


                if(ae_mode == -1)
                { ae_mode = CameraMetadata.CONTROL_AE_MODE_ON; }
                if(af_mode == -1)
                {af_mode = CameraMetadata.CONTROL_AF_MODE_AUTO;}
                if(awb_mode == -1)
                {awb_mode = CameraMetadata.CONTROL_AWB_MODE_AUTO;}

                // Applied after the camera was started above, because cam2 is recreated by
                // startRegularCamera.
                cam2.setInitialModes(ae_mode,af_mode,awb_mode);
            }
        }

        return ;
    }


    /**
     * Returns SDK and Tracking results
     *
     * @return IxsaLio instance that contains the estimated values
     */
    public static IxsaLio getManoData()
    {
        if(mano_to_return == null)
        {
            Log.e(TAG,"mano_to_return is null  ");
        }
        // Can be null before the first processed frame. Callers must check.
        return mano_to_return;
    }

    /**
     * Returns the current RGB Frame
     *
     * @return Int array with info
     */
    public static int[] getFrameInput()
    {
        if (mano.getFrameRGBRaw() != null)
        { return mano.getFrameRGBRaw();}
        else
        {return null;}
    }

    /**
     * Returns the current Binary Frame Raw
     *
     * @return Int array with info
     */
    public static int[] getBinaryFrameInput()
    {
        if (mano.getFrameBinaryRaw() != null)
        { return mano.getFrameBinaryRaw();}
        else
        {return null;}
    }

    /**
     * Start camera based on mode
     */
    public static void startCameras()
    {
        if(!pmdActivated)
        {
            startRegularCamera();
        }else
        {
            startPicoFlex();
        }
    }

    /**
     * Only flags an existing camera for PMD use and never creates one, so it does nothing before a
     * regular camera has been started.
     */
    public static void startPicoFlex()
    {
        Toast.makeText(context, "Switching to PMD", Toast.LENGTH_LONG).show();
        if(cam2 != null)
        {
            cam2.setPMDusage(true);
        }
    }

    public static void startRegularCamera()
    {
        Log.d(TAG, "Start regular camera");
        // Under ARCore no Camera2 is created, so cam2 stays whatever it was before.
        if(!isARCore)
        {
            Log.d(TAG, "its not ARCore");
            if (mano != null && previewSizeWidth != 0 && previewSizeHeight != 0 )
            {
                // The camera id is the string form of currentCamera. Each call closes cam2 and
                // replaces it with a new instance.
                if(cam2 != null)
                {
                    cam2.closeCamera();
                }
                cam2 = new Camera2(new Size(act.getWindowManager().getDefaultDisplay().getWidth(),act.getWindowManager().getDefaultDisplay().getHeight()),act,null,mano,String.valueOf(currentCamera));
                cam2.openCamera(previewSizeWidth,previewSizeHeight,String.valueOf(currentCamera));
                // Cleared after opening so a camera restarted in regular mode does not keep an
                // earlier PMD flag.
                cam2.setPMDusage(false);
            } else
            {
                Toast.makeText(context, "Something is wrong, make sure none of the vbles is null", Toast.LENGTH_LONG).show();
            }
        }else
        {
            Log.d(TAG, "its ARCore");
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == IXSALIO_CAMERA_REQUEST_CODE){
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            {
                Log.i(TAG, "Permissions have been granted");
            }else
            {
                Log.e(TAG, "Permissions are not granted");
            }
        }
    }

    /**
     * Switches camera based on int currentCamera
     */
    public static void switchCamera()
    {
        Log.d(TAG, "Switch camera was called");
        // Closed before toggling so the old device is released before the other one is opened.
        if(cam2 != null)
        {
            cam2.closeCamera();
        }

        // Toggles only between 0 and 1. Any other value is kept and reopened unchanged.
        if(currentCamera == 0)
        {
            currentCamera = 1;
            Log.d(TAG, "Switch camera to front camera");
        }
        else if(currentCamera == 1)
        {
            currentCamera = 0;
            Log.d(TAG, "Switch camera to back camera");
        }

        startCameras();
    }


    /**
     * Closes the camera
     */
    public static void destroy()
    {
        if(cam2 != null)
        {
            cam2.closeCamera();
        }
    }

    /**
     * Sets Calibrating boolean to true and starts calibration
     */
    public static void  Calibrate()
    {
        isCalibrating = true;
        mano.calibrate();
    }

    /**
     * Returns isCalibrating variable
     *
     * @return boolean
     */
    public static boolean isCalibrating()
    {
        return isCalibrating;
    }

    /**
     * Sets whether the PMD camera is used and restarts the cameras
     */
    public static void setPmdUsage(boolean value)
    {
        // Takes effect at once by restarting the cameras with the new mode.
        pmdActivated = value;
        startCameras();
    }


    /**
     * This is not supported
     */
    public static void setFisheyeUsage(boolean value)
    {
        Toast.makeText(context, "This feature is not supported yet", Toast.LENGTH_SHORT).show();
    }


	public static void postFrame(byte[] values)
	{
        // values must not be null, because its length is read before the frame is passed on.
        Log.d(TAG, "Posting frame, size "+values.length);
		mano.processFrameB(values);
    }
}
