/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.common;

/** Thrown when the map services are missing; the stand-in never throws it. */
public class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * Unlike the library's exception, this one carries no errorCode.
     */
    private static final long serialVersionUID = 1L;
}
