package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoInvalidException (no registry serves it).
 */
public class TangoInvalidException extends RuntimeException {
}
