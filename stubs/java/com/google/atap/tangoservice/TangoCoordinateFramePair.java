package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoCoordinateFramePair (no registry serves it); TangoBridge reads nothing of it.
 */
public class TangoCoordinateFramePair {
}
