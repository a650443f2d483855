/*
 * A plain stand-in for Google Maps (not served here), compiled with the app: it draws nothing
 * and keeps what it is given, so that a run can read what the screen placed.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment holding a map; its view is empty. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    /**
     * The map is never null here, while the library's getMap gives null until the fragment's view
     * is ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
