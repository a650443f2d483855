/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** A map: keeps its markers, lines, camera and settings, and draws nothing. */
public class GoogleMap {

    /** Told when the user taps a marker's info window. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** The map's controls. */
    public static class UiSettings {
        public boolean myLocationButtonEnabled = true;

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private CameraUpdate mCamera;
    private boolean mCameraAnimated;
    private boolean mMyLocationEnabled;
    private OnInfoWindowClickListener mInfoWindowClickListener;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is needed here, while the library throws a SecurityException
        // without one.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added, less the removed ones. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /**
     * This returns nothing, where the library returns the Polyline it draws.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mCameraAnimated = false;
    }

    /**
     * The move is recorded at once here, while the library moves the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
        mCameraAnimated = true;
    }

    /** The last camera move, null before any. */
    public CameraUpdate getCamera() {
        return mCamera;
    }

    public boolean isCameraAnimated() {
        return mCameraAnimated;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mInfoWindowClickListener;
    }
}
