package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango service's TangoPoseData (no registry serves it); TangoBridge reads nothing of it.
 */
public class TangoPoseData {
}
