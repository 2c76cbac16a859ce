package com.projecttango.tangosupport;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;

/**
 * Stand-in for the Tango support library (no registry serves it). The colour camera is one fixed
 * 1920x1080 camera with its centre as principal point.
 */
public class TangoSupport {

    public static void initialize(Tango tango) {
    }

    public static TangoCameraIntrinsics getCameraIntrinsicsBasedOnDisplayRotation(int cameraId, int displayRotation) {
        TangoCameraIntrinsics intrinsics = new TangoCameraIntrinsics();
        intrinsics.width = 1920;
        intrinsics.height = 1080;
        intrinsics.fx = 1040;
        intrinsics.fy = 1040;
        intrinsics.cx = 960;
        intrinsics.cy = 540;
        return intrinsics;
    }
}
