package com.google.atap.tangoservice.experimental;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Tango service's colour image (no registry serves it): NV21 data of width by
 * height pixels.
 */
public class TangoImageBuffer {

    public ByteBuffer data;
    public int width;
    public int height;
}
