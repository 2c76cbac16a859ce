/*
 * Connects one IxsaLio processor to a front or back Camera2, a Tango bridge or a Picoflexx depth
 * camera, all sharing that one processor, and asks for the camera permission on API 23 and later.
 * startCamera stops whatever source is running, then opens the requested one; if a depth source
 * fails to open, the regular camera is opened in its place. Each processed frame comes through the
 * frame listener, is turned into an IxsalioStore with coordinates scaled to the screen, and is
 * handed to the subclass on the UI thread. The index field records the running source, so
 * stopCamera and onPause know which one to release.
 */
package com.ixsalio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixsalio.cameramanager.AutoFitTextureView;
import com.ixsalio.cameramanager.Camera2;
import com.ixsalio.picoflexxmanager.Picoflexx;
import com.ixsalio.tangomanager.TangoBridge;

/**
 * Base activity that connects one IxsaLio instance to one of four camera sources. Each
 * processed frame reaches the subclass on the UI thread as a IxsalioStore.
 */
public abstract class IxsalioActivity extends Activity {

    private String TAG = "IxsalioActivity";
    private Camera2 cam2;
    /**
     * Null until startCamera sets it; stopCamera and onPause compare it against TANGO and
     * PICOFLEXX to decide what to pause.
     */
    private CAMERA_INDEX index;
    private AutoFitTextureView mTextureView;
    /**
     * Display size read once in onCreate; updateStore multiplies the processor's fractional
     * coordinates by it.
     */
    private Point screenSize;
    private IxsaLio mano;
    private String ixsalioKey;
    /**
     * This and pico_mano_mode stay at the int default of 0 unless setPicoflexxModes is called
     * before startCamera(PICOFLEXX).
     */
    private int pico_op_mode;
    private int pico_mano_mode;
    /**
     * Gates openRegularCam. It becomes true in onCreate when the permission is already held, or
     * later in onRequestPermissionsResult.
     */
    private boolean permissions_approved = false;

    TangoBridge mTangoBridge;
    Picoflexx picoflexx;

    public enum CAMERA_INDEX {
        BACK,
        FRONT,
        TANGO,
        PICOFLEXX
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // performOnCreate runs before the permission check, so mano, mTangoBridge and picoflexx
        // exist even if the camera permission is later denied.
        performOnCreate();
        // Below API 23 the camera permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            1001);
            } else {
                permissions_approved = true;
            }
        } else {
            permissions_approved = true;
        }
    }

    private void performOnCreate() {
        Log.i(TAG, "Application is running");
        screenSize = getScreenSize();
        ixsalioKey = getIxsalioKey();
        // getIxsalioKey is called from onCreate, so a subclass must be able to return the key
        // before its own onCreate code after super.onCreate has run.
        mano = new IxsaLio(ixsalioKey, IxsaLio.WIDTH_DEFAULT, IxsaLio.HEIGHT_DEFAULT, this, "ANDROID", IxsaLio.YUV_FORMAT);
        mTangoBridge = new TangoBridge(getApplicationContext(), this, mano);
        picoflexx = new Picoflexx(getApplicationContext(), this, ixsalioKey, mano);
        mano.setFrameListener(new IxsaLio.IxsaLioFrameListener() {
            @Override
            public void onFrameProcessed(final IxsaLio data) {
                if (data != null) {
                    // The store is built on the callback's thread. Only the finished store is
                    // posted, so onIxsalioStoreUpdated always runs on the UI thread.
                    final IxsalioStore store = updateStore(data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onIxsalioStoreUpdated(store);
                        }
                    });
                }
            }

            @Override
            public void onFrameAvailable(Bitmap frame) {
                onTangoFrameAvailable(frame);
            }
        });
    }

    protected abstract void onIxsalioStoreUpdated(final IxsalioStore store);

    /**
     * Top-left corner and palm centre are fractions scaled by the screen size, while width and
     * height are added as they are. With a 1080x1920 screen, top_left_x 0.25, top_left_y 0.5,
     * width 200 and height 300, the box is left 270, top 960, right 470 and bottom 1260.
     */
    private IxsalioStore updateStore(IxsaLio mano) {
        IxsalioStore store = new IxsalioStore();
        Hand hand = new Hand(screenSize.x, screenSize.y);
        Rect boundingBox = new Rect();
        boundingBox.top = (int) (mano.top_left_y * screenSize.y);
        boundingBox.left = (int) (mano.top_left_x * screenSize.x);
        boundingBox.bottom = (int) (boundingBox.top + mano.height);
        boundingBox.right = (int) (boundingBox.left + mano.width);
        hand.setBoundingBox(boundingBox);
        hand.setPalmCenter(new Point((int) (mano.palm_center_x * screenSize.x), (int) (mano.palm_center_y * screenSize.y)));
        hand.setBinaryImage(mano.binary_raw);
        hand.setContourPoints(mano.contour_points);
        hand.setInnerPoints(mano.inner_points);
        hand.setFingers(mano.fingertips);
        hand.setRelativeDepth(mano.getRelativeDepth());
        hand.setManoClass(mano.getManoClass());
        hand.setManoGestureContinuous(mano.mano_gesture_continuous);
        hand.setManoGestureTrigger(mano.mano_gesture_trigger);
        hand.setState(mano.state);
        hand.setContiniousGestureText(mano.getStringContGesture());
        hand.setManoClassText(mano.getStringManoClass());
        hand.setRotation(mano.rotation);
        // Only one Hand is added, so a store built here yields exactly one hand from
        // hasNextHand/getNextHand.
        store.setHand(hand);
        store.setRgbImage(mano.frame_rgb_raw);
        store.setBwImageResized(mano.debug_raw);
        store.setBwImage(mano.frame_binary_raw);
        store.setFlag(mano.flag);
        store.setVersion(mano.getVersion());
        store.setCurrentBackground(mano.current_background);
        store.setFrameHeight(mano.frame_height);
        store.setFrameWidth(mano.frame_width);
        store.setFrame_number(mano.frame_number);
        store.setFlagText(mano.getFlagText());
        return store;
    }

    protected abstract String getIxsalioKey();

    /**
     * set Tango callback onFrameAvailable
     * @param bitmap tango's frame
     */
    protected abstract void onTangoFrameAvailable(Bitmap bitmap);

    /**
     * set background processing mode
     */
    public void setBackgroundMode(int value) {
        mano.setBackgroundMode(value);
    }

    /**
     * set Camera mode
     */
    public boolean startCamera(final CAMERA_INDEX new_index) {
        // Stays false unless the requested source actually opened. A fallback to the regular
        // camera still returns false.
        boolean result = false;
        // The source in use, regular or depth camera, is stopped before switching, whatever the
        // new source.
        stopCamera();
        // BACK and FRONT set index first, because openRegularCam reads index to choose the camera
        // id.
        if (new_index != CAMERA_INDEX.TANGO && new_index != CAMERA_INDEX.PICOFLEXX) {
            index = new_index;
            result = openRegularCam();
        } else {
            if (cam2 != null) {
                cam2.closeCamera();
            }
            // On failure index keeps its previous value and openRegularCam reuses it; a previous
            // TANGO or PICOFLEXX, or a null index, is turned into BACK there.
            if (new_index == CAMERA_INDEX.TANGO) {
                if (mTangoBridge.openCamera()) {
                    Log.d(TAG, "Starting Tango");
                    index = new_index;
                    result = true;
                } else {
                    Log.e(TAG, "TANGO COULD NOT BE OPENNED");
                    Toast.makeText(this, "Tango is not supported in this device", Toast.LENGTH_SHORT).show();
                    openRegularCam();
                }
            }
            if (new_index == CAMERA_INDEX.PICOFLEXX) {
                Log.d(TAG, "Request to start Picoflexx with modes " + pico_op_mode + ", " + pico_mano_mode);
                // Pause closes any open session, and Resume registers the USB permission receiver.
                // The receiver has to be registered before openCamera, because openCamera may
                // request permission and the grant arrives as a broadcast.
                picoflexx.Pause();
                picoflexx.Resume();
                // Returns true only if the device was opened during this call, which needs USB
                // permission to be held already. While a permission request is pending, the
                // fallback branch runs.
                if (picoflexx.openCamera(pico_op_mode, pico_mano_mode)) {
                    Log.d(TAG, "StartED Picoflexx with modes " + pico_op_mode + ", " + pico_mano_mode);
                    index = new_index;
                    result = true;
                } else {
                    Log.e(TAG, "PICOFLEXX COULD NOT BE OPENNED");
                    Toast.makeText(this, "Picoflexx is not connected to this device", Toast.LENGTH_SHORT).show();
                    openRegularCam();
                }
            }
        }
        return result;
    }

    /**
     * Only stores the modes; they take effect on the next startCamera(PICOFLEXX).
     */
    public void setPicoflexxModes(int op_mode, int mano_mode) {
        this.pico_mano_mode = mano_mode;
        this.pico_op_mode = op_mode;
    }

    public Size getPicoflexxResolution()
    {
        // Null until a Picoflexx open has succeeded.
        return picoflexx.getResolution();
    }

    /**
     * abstract method to get textureview reference
     * @return AutoFitTextureView
     */
    protected abstract AutoFitTextureView getAutoFitTextView();

    /**
     * opens regular camera (Front or Back) explicitly
     */
    private boolean openRegularCam() {
        Log.d(TAG, "Starting regular camera " + index);
        // Without the camera permission nothing is opened and false is returned, leaving cam2
        // unchanged.
        if (permissions_approved) {
            mTextureView = getAutoFitTextView();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int w = size.x;
            int h = size.y;
            // Depth indices, or null, are turned into BACK; the enum ordinal (BACK 0, FRONT 1) is
            // passed to Camera2 as the camera id string.
            if (index != CAMERA_INDEX.BACK && index != CAMERA_INDEX.FRONT) {
                index = CAMERA_INDEX.BACK;
            }
            if (mTextureView != null) {
                // The texture view is stretched to the full display size measured just above.
                ViewGroup.LayoutParams p = mTextureView.getLayoutParams();
                p.width = w;
                p.height = h;
                mTextureView.setLayoutParams(p);
                cam2 = new Camera2(new Size(w, h), this, mTextureView, mano, String.valueOf(index.ordinal()));
            } else {
                cam2 = new Camera2(new Size(w, h), this, mTextureView, mano, String.valueOf(index.ordinal()));
                cam2.openCamera(w, h, String.valueOf(index.ordinal()));
            }
        } else {
            Log.d(TAG, "not approved ");
        }
        return permissions_approved;
    }

    /**
     * sets mode to calibration
     */
    public void calibrate() {
        mano.calibrate();
    }

    /**
     * change hand to track
     */
    public void changeHand(int hand) {
        mano.selectHand(hand);
    }

    /**
     * stops camera. NOTE: the camera must be explicitly called to be reset
     */
    public void stopCamera() {
        // index is not cleared, so a later stopCamera or onPause pauses the same depth source
        // again; the camera only runs again after another startCamera.
        if (cam2 != null) {
            cam2.closeCamera();
        }
        if (index == CAMERA_INDEX.TANGO) {
            mTangoBridge.onPause();
        }
        if (index == CAMERA_INDEX.PICOFLEXX) {
            picoflexx.Pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1001 is the request code used in onCreate.
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting only sets the flag; no camera is started, so the subclass still has
                    // to call startCamera.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        permissions_approved = true;
                    }
                } else {
                    // Denial closes the activity.
                    Toast.makeText(this, "Camera permission denied. Shutting down the application", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    private Point getScreenSize(){
        // Display from the standard service.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    public void onPause() {
        // Pauses the processor, then releases the same sources as stopCamera before super.onPause.
        if (mano != null) {
            mano.pause();
        }
        if (cam2 != null) {
            cam2.closeCamera();
        }
        if(index == CAMERA_INDEX.TANGO) {
            mTangoBridge.onPause();
        }
        if(index == CAMERA_INDEX.PICOFLEXX) {
            picoflexx.Pause();
        }
        super.onPause();
    }

}
