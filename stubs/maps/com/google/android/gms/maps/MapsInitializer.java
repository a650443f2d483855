/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/** Prepares the map classes; the stand-in has nothing to prepare. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * This does nothing, while the library's initialize sets up CameraUpdateFactory and
     * BitmapDescriptorFactory.
     */
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
