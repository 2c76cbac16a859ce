package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoErrorException (no registry serves it).
 */
public class TangoErrorException extends RuntimeException {
}
