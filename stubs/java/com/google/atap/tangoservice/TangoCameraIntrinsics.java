package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's camera intrinsics (no registry serves it).
 */
public class TangoCameraIntrinsics {

    public static final int TANGO_CAMERA_COLOR = 0;

    public double fx;
    public double fy;
    public double cx;
    public double cy;
    public int width;
    public int height;
}
