/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker placed on a map; its info window is never shown by the stand-in. */
public final class Marker {
    /**
     * The marker shares the options object it was built from, so changing those options after
     * addMarker changes this marker, which the library's markers do not follow.
     */
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    public void setSnippet(String snippet) {
        mOptions.snippet(snippet);
    }

    public boolean isInfoWindowShown() {
        return false;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }
}
