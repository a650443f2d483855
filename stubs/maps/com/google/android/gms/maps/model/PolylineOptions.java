/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points, with a width in pixels and a colour. */
public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    /**
     * Width and colour start at 0 here, while the library's defaults are 10 pixels and opaque
     * black.
     */
    private float mWidth;
    private int mColor;

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
