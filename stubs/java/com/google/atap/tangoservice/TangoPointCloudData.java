package com.google.atap.tangoservice;

import java.nio.FloatBuffer;

/**
 * Stand-in for the Tango service's point cloud (no registry serves it): numPoints points as x, y,
 * depth, confidence floats.
 */
public class TangoPointCloudData {

    public int numPoints;
    public FloatBuffer points;
}
