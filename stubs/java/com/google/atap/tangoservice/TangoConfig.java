package com.google.atap.tangoservice;

import java.util.HashMap;

/**
 * Stand-in for the Tango service's configuration (no registry serves it): keeps what is put in.
 */
public class TangoConfig {

    public static final int TANGO_DEPTH_MODE_POINT_CLOUD = 0;

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }
}
