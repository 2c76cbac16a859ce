package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoOutOfDateException (no registry serves it).
 */
public class TangoOutOfDateException extends RuntimeException {
}
