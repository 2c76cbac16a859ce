package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoXyzIjData (no registry serves it); TangoBridge reads nothing of it.
 */
public class TangoXyzIjData {
}
