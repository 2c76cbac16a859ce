/*
 * Wraps a hand-tracking library loaded with System.loadLibrary and holds the latest per-frame
 * results for callers to read. The constructor stores the frame size, runs the native init with
 * the token, platform and pixel format, and then allocates the image and point buffers. Frames go
 * to the native processFrameI or processFrameB methods. processFrameCallback splits the shared
 * point buffer into three arrays, maps the numeric flag to text, and passes this instance to an
 * optional listener. Until processFrameCallback has run once, the point arrays and flag_text stay
 * null.
 */
package com.ixsalio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public final class IxsaLio {

    public static final String ANDROID_PLATFORM = "Android";
    public static final String UNITY_ANDROID_PLATFORM = "Unity-Android";

    /**
     * Per-hand gesture codes: each left/right pair shares a family, and the pairs do not all order
     * left before right (pointing is 7 left and 6 right).
     */
    public static final int BACK_LEFT = 2;
    public static final int BACK_RIGHT = 3;
    public static final int PALM_LEFT = 4;
    public static final int PALM_RIGHT = 5;
    public static final int POINTING_LEFT = 7;
    public static final int POINTING_RIGHT = 6;
    public static final int PINCH_LEFT = 0;
    public static final int PINCH_RIGHT = 1;

    /**
     * Pixel-format codes passed through the constructor's format argument to the native init.
     */
    public static final int YUV_FORMAT = 1;
    public static final int RGB_FORMAT = 0;

    /**
     * Values compared against the hand field in toString; selectHand also takes a hand argument.
     */
    public final static int RIGHT_HAND = 1;
    public final static int LEFT_HAND = 0;

    /**
     * Family codes matched against mano_class by toString and getStringManoClass.
     */
    public final static int FAMILY_BACK = 0;
    public final static int FAMILY_PALM = 1;
    public final static int FAMILY_PINCH = 2;
    public final static int FAMILY_POINTING = 3;
    public final static int FAMILY_SWIPES = 4;

    /**
     * The flag field shares one int space with the WARNING_* codes below: 0 is nothing, 1 to 6 are
     * warnings, 21 to 23 are calibration and 30 to 42 are license results. setFlagText tests all
     * of them in one switch, so any new code must not reuse one of these numbers.
     */
    public final static int FLAG_NOTHING = 0;

    public final static int FLAG_CALIBRATING = 21;
    public final static int FLAG_CALIBRATION_SUCCESS = 22;
    public final static int FLAG_CALIBRATION_FAIL = 23;
    public final static int FLAG_LICENSE_OK = 30;
    public final static int FLAG_LICENSE_KEY_NOT_FOUND = 31;
    public final static int FLAG_LICENSE_EXPIRED_WARNING = 32;
    public final static int FLAG_LICENSE_INVALID_PLAN = 33;
    public final static int FLAG_LICENSE_KEY_BLOCKED = 34;
    public final static int FLAG_INVALID_ACCESS_TOKEN = 35;
    public final static int FLAG_LICENSE_ACCESS_DENIED = 36;
    public final static int FLAG_LICENSE_MAX_NUM_DEVICES = 37;
    public final static int FLAG_UNKNOWN_SERVER_REPLY = 38;
    public final static int FLAG_LICENSE_PRODUCT_NOT_FOUND = 39;
    public final static int FLAG_LICENSE_INCORRECT_INPUT_PARAMETER = 40;
    public final static int FLAG_LICENSE_INTERNET_REQUIRED = 41;
    public final static int FLAG_LICENSE_INCORRECT_BUNDLE_ID = 42;


    /**
     * Text forms that setFlagText stores in flag_text. Some spellings differ from their constant
     * names ("LICENCE" in two of them), and callers comparing strings must match these exact
     * values.
     */
    public final static String FLAG_TEXT_LICENSE_OK ="LICENSE_OK";
    public final static String FLAG_TEXT_NOTHING ="NOTHING";
    public final static String FLAG_TEXT_LICENSE_KEY_NOT_FOUND = "LICENCE_KEY_NOT_FOUND";
    public final static String FLAG_TEXT_LICENSE_EXPIRED_WARNING = "LICENSE_EXPIRED_WARNING";
    public final static String FLAG_TEXT_LICENSE_INVALID_PLAN= "LICENCE_INVALID_PLAN";
    public final static String FLAG_TEXT_LICENSE_KEY_BLOCKED = "LICENSE_KEY_BLOCKED";
    public final static String FLAG_TEXT_INVALID_ACCESS_TOKEN = "LICENSE_INVALID_ACCESS_TOKEN";
    public final static String FLAG_TEXT_LICENSE_ACCESS_DENIED = "LICENSE_ACCESS_DENIED";
    public final static String FLAG_TEXT_LICENSE_MAX_NUM_DEVICES = "LICENSE_MAX_NUM_DEVICES";
    public final static String FLAG_TEXT_UNKNOWN_SERVER_REPLY ="LICENSE_UNKNOWN_SERVER_REPLY";
    public final static String FLAG_TEXT_LICENSE_PRODUCT_NOT_FOUND = "LICENSE_PRODUCT_NOT_FOUND";
    public final static String FLAG_TEXT_LICENSE_INCORRECT_INPUT_PARAMETER = "LICENSE_INCORRECT_INPUT_PARAMETER";
    public final static String FLAG_TEXT_LICENSE_INTERNET_REQUIRED= "LICENSE_INTERNET_REQUIRED";
    public final static String FLAG_TEXT_LICENSE_INCORRECT_BUNDLE_ID= "LICENSE_INCORRECT_BUNDLE_ID";


    public final static String FLAG_TEXT_CALIBRATING = "CALIBRATING";
    public final static String FLAG_TEXT_CALIBRATION_SUCCESS = "CALIBRATION SUCCESS";
    public final static String FLAG_TEXT_CALIBRATION_FAIL = "CALIBRATION FAIL";

    public final static String FLAG_WARNING_TEXT_HAND_NOT_FOUND = "HAND_NOT_FOUND_WARNING";
    public final static String FLAG_WARNING_TEXT_CANT_DIFFERENTIATE_BACKGROUND = "CANT_DIFFERENTIATE_BACKGROUND_WARNING";
    public final static String FLAG_WARNING_TEXT_APPROACHING_UPPER_EDGE = "APPROACHING_UPPER_EDGE_WARNING";
    public final static String FLAG_WARNING_TEXT_APPROACHING_LOWER_EDGE = "APPROACHING_LOWER_EDGE_WARNING";
    public final static String FLAG_WARNING_TEXT_APPROACHING_LEFT_EDGE  = "APPROACHING_LEFT_EDGE_WARNING";
    public final static String FLAG_WARNING_TEXT_APPROACHING_RIGHT_EDGE = "APPROACHING_RIGHT_EDGE_WARNING";
    public final static String FLAG_WARNING_TEXT_HAND_TOO_CLOSE = "HAND_TOO_CLOSE_TO_CAMERA";




    /**
     * Background codes: the *_REVERT values are the base codes plus 10 for normal, yellow and
     * brown/dark red, and red revert is 13, not 11.
     */
    public final static int BACKGROUND_NORMAL = 0;
    public final static int BACKGROUND_RED = 1;
    public final static int BACKGROUND_YELLOW = 2;
    public final static int BACKGROUND_BROWN_DARKRED = 3;
    public final static int BACKGROUND_AUTO = 4;
    public final static int BACKGROUND_BLOB_AUTO = 5;
    public final static int BACKGROUND_NORMAL_REVERT = 10;
    public final static int BACKGROUND_YELLOW_REVERT = 11;
    public final static int BACKGROUND_BROWN_DARKRED_REVERT = 12;
    public final static int BACKGROUND_RED_REVERT = 13;

    /**
     * These codes are the values setFlagText compares against the flag field, not a separate
     * field.
     */
    public static final int WARNING_HAND_NOT_FOUND = 1;
    public static final int WARNING_CANT_DIFFERENTIATE_BACKGROUND = 2;
    public static final int WARNING_APPROACHING_LOWER_EDGE = 3;
    public static final int WARNING_APPROACHING_UPPER_EDGE = 4;
    public static final int WARNING_APPROACHING_LEFT_EDGE = 5;
    public static final int WARNING_APPROACHING_RIGHT_EDGE = 6;

    public static final int LANDSCAPE = 0;

    public static final int HEIGHT_DEFAULT = 240;
    public static final int WIDTH_DEFAULT = 320;

    /**
     * Continuous-gesture codes read from mano_gesture_continuous. -1 means no gesture, and
     * getStringContGesture returns an empty string for any other value not listed.
     */
    public static final int MANOGEST_CONT_NO_GESTURE = -1;
    public static final int MANOGEST_CONT_HOLD = 1;
    public static final int MANOGEST_CONT_OPEN_HAND = 2;
    public static final int MANOGEST_CONT_OPEN_PINCH = 3;
    public static final int MANOGEST_CONT_CLOSED_HAND = 4;
    public static final int MANOGEST_CONT_POINTER = 5;
    public static final int MANOGEST_CONT_PUSH_POINTING = 6;


    /**
     * Trigger-gesture codes read from mano_gesture_trigger. No method here turns them into text.
     */
    public static final int MANOGEST_TRIG_NO_GESTURE = -1;
    public static final int MANOGEST_TRIG_CLICK = 1;
    public static final int MANOGEST_TRIG_TAP_POINTING = 2;
    public static final int MANOGEST_TRIG_RELEASE = 3;
    public static final int MANOGEST_TRIG_GRAB = 4;
    public static final int MANOGEST_TRIG_SWIPE_LEFT = 5;
    public static final int MANOGEST_TRIG_SWIPE_RIGHT = 6;


    /**
     * No Java method in this class assigns these result fields. The getters and toString report
     * whatever values they hold when called.
     */
    protected int mano_class;
    protected int mano_gesture_continuous;
    protected int mano_gesture_trigger;

    protected float top_left_x;
    protected float top_left_y;
    public float palm_center_x;
    public float palm_center_y;
    protected int state;
    protected int frame_number;
    protected int rotation;
    /**
     * Fixed 10000-int buffers allocated by the constructor whatever the frame size. Their getters
     * return these same arrays.
     */
    protected int[] binary_raw;
    protected int[] debug_raw;
    protected int[] marker;

    /**
     * Null until processFrameCallback runs. Each run replaces them with new arrays sized from the
     * three counts below.
     */
    public float[] contour_points;
    public float[] inner_points;
    public float[] fingertips;
    protected float quality;
    protected int flag;
    protected float relative_depth;

    /**
     * Counts of floats per section of floats_array. Their sum must not exceed the buffer length of
     * 420, or the copies in processFrameCallback throw.
     */
    private int contour_size;
    private int inner_size;
    private int fingertips_size;
    protected float width;
    protected float height;
    protected int hand;

    /**
     * Set once by the constructor and used to size the whole-frame buffers. changeResolution does
     * not resize those Java arrays.
     */
    protected int frame_height;
    protected int frame_width;

    /**
     * Whole-frame buffers of frame_width * frame_height ints, returned directly by their getters.
     */
    protected int[] frame_rgb_raw;
    protected int[] frame_binary_raw;

    /**
     * Packed point buffer holding inner points, then contour points, then fingertips, back to
     * back.
     */
    private float[] floats_array;
    protected String flag_text;

    private int[] raw_images_from_calibration;
    /**
     * Returned by getBackgroundMode. No Java method here assigns it.
     */
    protected int current_background;
    Activity act;
    /**
     * Optional. When null, processFrameCallback only updates the fields.
     */
    private IxsaLioFrameListener frameListener;

	/**
	 * Together these caps size floats_array at 200 + 200 + 20 = 420 floats.
	 */
	public static final int MAX_CONTOUR_POINTS = 200;
    public static final int MAX_INNER_POINTS = 200;
    public static final int MAX_FINGERTIPS_POINTS = 20;

    /**
     * Log tag used when the native library fails to load.
     */
    static String TAG = "IxsaLio";

    /**
     * Multiplies the float width and height, then widens the result to double. For example, 40 by
     * 50 gives 2000.0.
     */
    public double getSize() {
        return width * height;
    }

    /**
     * Replaces any earlier listener. Passing null stops the notifications from
     * processFrameCallback.
     */
    public void setFrameListener(IxsaLioFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Defines the methods to receive a Bitmap and the IxsaLio instance when a frame has been processed.
     */
    public interface IxsaLioFrameListener {
        /**
         * Receives the current instance of IxsaLio {@link IxsaLio} after a frame has been processed.
         *
         * @param ixsaLio The IxsaLio instance that generated the frame.
         */
        void onFrameProcessed(IxsaLio ixsaLio);

        /**
         * Part of the listener contract. Nothing in this class invokes it.
         */
        void onFrameAvailable(Bitmap frame);
    }

    // Splits the packed point buffer into inner, contour and fingertip arrays.
    public void processFrameCallback() {
        // New arrays are made on every call, so arrays a caller got earlier from the getters are
        // not overwritten. A negative count throws NegativeArraySizeException here.
        inner_points = new float[inner_size];
        contour_points = new float[contour_size];
        fingertips = new float[fingertips_size];
        // Worked layout: with inner_size 10, contour_size 40 and fingertips_size 6, inner points
        // come from indices 0 to 9, contour points from 10 to 49 and fingertips from 50 to 55. The
        // zero checks skip copies for empty sections and leave zero-length arrays.
        if (inner_size > 0)
            System.arraycopy(floats_array, 0, inner_points, 0, inner_size);
        if (contour_size > 0)
            System.arraycopy(floats_array, inner_size, contour_points, 0, contour_size);
        if (fingertips_size > 0)
            System.arraycopy(floats_array, inner_size + contour_size, fingertips, 0, fingertips_size);
        // Runs before the listener so that getFlagText inside onFrameProcessed sees the current
        // flag.
        setFlagText();
        // Without a frame listener the results are only kept for the getters.
        if (frameListener != null)
            frameListener.onFrameProcessed(this);
    }

    /**
     * Stores the activity in the package-visible act field. Nothing else in this class reads it.
     */
    public void setActivity(Activity act) {
        this.act = act;
    }


    /**
     * Maps the numeric flag to its text constant. A value with no case here, such as
     * FLAG_LICENSE_OK (30), leaves flag_text holding its previous value, or null if nothing has
     * matched yet.
     */
    public void setFlagText() {
        switch (flag) {
            case FLAG_NOTHING:
                flag_text = FLAG_TEXT_NOTHING;
                break;
            case WARNING_HAND_NOT_FOUND:
                flag_text = FLAG_WARNING_TEXT_HAND_NOT_FOUND;
                break;
            case FLAG_CALIBRATING:
                flag_text = FLAG_TEXT_CALIBRATING;
                break;
            case FLAG_CALIBRATION_SUCCESS:
                flag_text = FLAG_TEXT_CALIBRATION_SUCCESS;
                break;
            case FLAG_CALIBRATION_FAIL:
                flag_text = FLAG_TEXT_CALIBRATION_FAIL;
                break;
            case WARNING_APPROACHING_LOWER_EDGE:
                flag_text = FLAG_WARNING_TEXT_APPROACHING_LOWER_EDGE;
                break;
            case WARNING_APPROACHING_UPPER_EDGE:
                flag_text =FLAG_WARNING_TEXT_APPROACHING_UPPER_EDGE;
                break;
            case WARNING_APPROACHING_LEFT_EDGE:
                flag_text = FLAG_WARNING_TEXT_APPROACHING_LEFT_EDGE;
                break;
            case WARNING_APPROACHING_RIGHT_EDGE:
                flag_text = FLAG_WARNING_TEXT_APPROACHING_RIGHT_EDGE;
                break;
            case WARNING_CANT_DIFFERENTIATE_BACKGROUND:
                flag_text = FLAG_WARNING_TEXT_CANT_DIFFERENTIATE_BACKGROUND;
                break;
            case FLAG_LICENSE_KEY_NOT_FOUND:
                flag_text = FLAG_TEXT_LICENSE_KEY_NOT_FOUND;
                break;
            case FLAG_LICENSE_EXPIRED_WARNING:
                flag_text = FLAG_TEXT_LICENSE_EXPIRED_WARNING;
                break;
            case FLAG_LICENSE_INVALID_PLAN:
                flag_text = FLAG_TEXT_LICENSE_INVALID_PLAN;
                break;
            case FLAG_LICENSE_KEY_BLOCKED:
                flag_text = FLAG_TEXT_LICENSE_KEY_BLOCKED;
                break;
            case FLAG_INVALID_ACCESS_TOKEN:
                flag_text = FLAG_TEXT_INVALID_ACCESS_TOKEN;
                break;
            case FLAG_LICENSE_ACCESS_DENIED:
                flag_text = FLAG_TEXT_LICENSE_ACCESS_DENIED;
                break;
            case FLAG_LICENSE_MAX_NUM_DEVICES:
                flag_text = FLAG_TEXT_LICENSE_MAX_NUM_DEVICES;
                break;
            case FLAG_UNKNOWN_SERVER_REPLY:
                flag_text = FLAG_TEXT_UNKNOWN_SERVER_REPLY;
                break;
            case FLAG_LICENSE_PRODUCT_NOT_FOUND:
                flag_text = FLAG_TEXT_LICENSE_PRODUCT_NOT_FOUND;
                break;
            case FLAG_LICENSE_INCORRECT_INPUT_PARAMETER:
                flag_text = FLAG_TEXT_LICENSE_INCORRECT_INPUT_PARAMETER;
                break;
            case FLAG_LICENSE_INTERNET_REQUIRED:
                flag_text = FLAG_TEXT_LICENSE_INTERNET_REQUIRED;
                break;
            case FLAG_LICENSE_INCORRECT_BUNDLE_ID:
                flag_text = FLAG_TEXT_LICENSE_INCORRECT_BUNDLE_ID;
                break;

        }
    }

    /**
     * Reflects the flag only as of the last setFlagText call, which processFrameCallback makes on
     * each run.
     */
    public String getFlagText() {
        return flag_text;
    }


    static {
        // A load failure is logged and not rethrown, so the class still initialises. The first
        // native call, including init in the constructor, then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("ixsalio");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Error loading IxsaLio Library \n" + e);
        }
    }

    /**
     * Width and height are stored before init so that the same values reach the native side and
     * size the frame buffers. For example, 320 by 240 gives two 76800-int buffers.
     */
    public IxsaLio(String  token, int w, int h,
                      Context cxt, String platform, int format) {
        this.frame_width = w;
        this.frame_height = h;
        init(token, platform, frame_width, frame_height, cxt, format);
        // These allocations follow init, so if init throws, no buffers are created and the
        // constructor fails.
        binary_raw = new int[10000];
        debug_raw = new int[10000];
        marker = new int[10000];
        frame_binary_raw = new int[w * h];
        frame_rgb_raw = new int[w * h];
        // Sized to hold the most points the three sections can report together.
        floats_array = new float[MAX_CONTOUR_POINTS + MAX_INNER_POINTS + MAX_FINGERTIPS_POINTS];
    }

    private native void init(String  token, String platform,
                             int w, int h, Context con, int format);


    @Override
    public String toString() {
        // Unknown family codes leave gesture_st null, so they print as "null" here, while
        // getStringManoClass returns "" for the same case.
        String dyn_gesture_st = null;
        String gesture_st = null;
        String hand_st = null;
        switch (this.mano_class) {
            case FAMILY_BACK:
                gesture_st = "Back";
                break;
            case FAMILY_PALM:
                gesture_st = "Palm";
                break;
            case FAMILY_PINCH:
                gesture_st = "Pinch";
                break;
            case FAMILY_POINTING:
                gesture_st = "Point";
                break;
            case FAMILY_SWIPES:
                gesture_st = "Swipes";
                break;
            default:

        }

        // Any hand value other than LEFT_HAND or RIGHT_HAND leaves hand_st null, and it prints as
        // "null".
        switch (this.hand) {
            case LEFT_HAND:
                hand_st = "Left";
                break;
            case RIGHT_HAND:
                hand_st = "Right";
                break;
        }
        String rotation_st = String.valueOf(rotation);
        String state_st = String.valueOf(state);
        String pos_st = "TL(" + top_left_x + "," + top_left_y + ")" + "PC(" + palm_center_x + "," + palm_center_y + ")";
        String size_st = "(" + width + ", " + height + ")";

        // Builds a two-line summary: gesture, hand, rotation, state and relative depth first, then
        // position, size and the flag text.
        return "DG: " + dyn_gesture_st + " G: " + gesture_st + " H: " + hand_st + " R: " + rotation_st + " S: " + state_st + " RelDep: " + relative_depth + " \n" +
                "P: " + pos_st + " " + "S: " + size_st + " W: " + flag_text;
    }

    /**
     * Returns the field's own array, not a copy. Writes by the caller change the buffer this
     * instance keeps.
     */
    public int[] getFrameRGBRaw() {
        return frame_rgb_raw;
    }

    public int[] getFrameBinaryRaw() {
        return frame_binary_raw;
    }

    public int getState() {
        return state;
    }

    /**
     * Null before the first processFrameCallback. After it, a fresh array per call.
     */
    public float[] getContourPoints() {
        return contour_points;
    }

    public float[] getInnerPoints() {
        return inner_points;
    }

    public float[] getFingerTips() {
        return fingertips;
    }

    public float getQuality() {
        return quality;
    }

    /**
     * Same shared-array rule as the frame buffers: the 10000-int buffer itself is returned.
     */
    public int[] getBinaryImageRaw() {
        return binary_raw;
    }

    public int[] getMarker() {
        return marker;
    }

    public int[] getDebugImageRaw() {
        return debug_raw;
    }

    public int getManoClass() {
        return mano_class;
    }

    public int getManoGestureContinuous() {
        return mano_gesture_continuous;
    }

    public int getManoGestureTrigger() {
        return mano_gesture_trigger;
    }

    public int getFlag() {
        return flag;
    }

    public int getFrameNumber() {
        return frame_number;
    }

    public float getTopLeftX() {
        return top_left_x;
    }

    public float getTopLeftY() {
        return top_left_y;
    }

    public float getPalmCenterX() {
        return palm_center_x;
    }

    public float getPalmCenterY() {
        return palm_center_y;
    }

    public float getRelativeDepth() {
        return relative_depth;
    }

    public float getWidth() {
        return width;
    }

    public int getHand() {
        return hand;
    }

    public int getBackgroundMode() {
        return current_background;
    }

    public int getRotation() {
        return rotation;
    }

    public float getHeight() {
        return height;
    }

    public IxsaLioFrameListener getFrameListener() {
        return frameListener;
    }

    /**
     * Maps mano_gesture_continuous to a name. Codes outside the listed set return an empty string.
     */
    public String getStringContGesture() {
        String toret = "";
        switch (mano_gesture_continuous) {
            case MANOGEST_CONT_NO_GESTURE:
                toret = "NO_GESTURE";
                break;
            case MANOGEST_CONT_HOLD:
                toret = "HOLD";
                break;
            case MANOGEST_CONT_OPEN_HAND:
                toret = "OPEN_HAND";
                break;
            case MANOGEST_CONT_OPEN_PINCH:
                toret = "OPEN_PINCH";
                break;
            case MANOGEST_CONT_CLOSED_HAND:
                toret = "CLOSED_HAND";
                break;
            case MANOGEST_CONT_POINTER:
                toret = "POINTER";
                break;
            case MANOGEST_CONT_PUSH_POINTING:
                toret = "PUSH_POINTING";
                break;

        }
        return toret;

    }
    /**
     * Same family mapping as toString, but it returns "" instead of null for unknown codes.
     */
    public String getStringManoClass(){
        String gesture_st="";
        switch (this.mano_class) {
            case FAMILY_BACK:
                gesture_st = "Back";
                break;
            case FAMILY_PALM:
                gesture_st = "Palm";
                break;
            case FAMILY_PINCH:
                gesture_st = "Pinch";
                break;
            case FAMILY_POINTING:
                gesture_st = "Point";
                break;
            case FAMILY_SWIPES:
                gesture_st = "Swipes";
                break;
            default:

        }

        return gesture_st;
    }

    /**
     * Native methods like those below need the library from the static block. Without it they
     * throw UnsatisfiedLinkError when called.
     */
    public native float processTangoFrame(float[] pointcloud, int size);

    /**
     * processFrameI takes pixels as ints and processFrameB takes raw bytes. Both are native.
     */
    public native void processFrameI(int[] frame_rgb);

    public native void processFrameB(byte[] framebyte);

    public native void pause();

    public native void selectHand(int hand);

    public native void changeResolution(int width, int height);

    public native void calibrate();

    /**
     * Reads the version number from the native library.
     */
    public native int getVersion();

    public native void setBackgroundMode(int backgroundMode);
}
