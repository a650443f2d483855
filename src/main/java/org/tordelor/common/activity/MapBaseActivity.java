/*
 * Base for map screens that switch between a Google map and a list using a switch in a secondary
 * title bar. onCreate inflates the shared layout, binds the map and list containers, and wires the
 * switch so each toggle calls showList or showMap. Those methods set the switch selection and swap
 * which container is visible. The map's my-location layer is turned on in onResume and off in
 * onPause. Subclasses can show or title the secondary bar, which starts hidden, and call
 * showDeviceLocation to move the camera to the last network-provider fix.
 */
package org.tordelor.common.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.tordelor.R;
import org.tordelor.common.maps.ObservableRelativeLayout;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.KGOPlainSecondaryTitleBar;
import org.tordelor.common.views.KGOTitleBar;
import org.tordelor.common.views.KGOTitleBarSwitch;

public abstract class MapBaseActivity extends ModuleMapActivity {
	
    protected String module;
    protected String title;
    protected String snippet;
    
    public static final String KEY_MODULE = "module";
    public static final String KEY_HEADER_TITLE = "header_title";
    public static final String KEY_HEADER_SUBTITLE = "header_subtitle";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SNIPPET = "snippet";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_POSITION = "pos";
    public static final String KEY_FLAG_EXTERNAL_SEARCH = "flag_external_search";
    
    
    protected static final String MAP_ITEMS_KEY = "map_items";
    protected static final String SEARCH_TERM_KEY = "search";
    
    protected ObservableRelativeLayout mMapContainer;
    protected View mListContainer;
    
    protected ListView mListView;
    protected FullScreenLoader mListLoader;
    
    protected GoogleMap mMap;
    
    protected KGOPlainSecondaryTitleBar mSecondaryTitleBar;
    
    protected KGOTitleBarSwitch mSwitchView;

    protected int bubble_pos = -1;
    
    /**
     * LIST and MAP are both the switch's labels and the values the toggle listener compares
     * against, so they stay in step. They are static and not final, so reassigning one affects
     * every instance.
     */
    protected static String LIST = "List";
    protected static String MAP = "Map";
    
    protected Marker mUserLocationMarker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_map_list_toggle);
    
        mMapContainer = (ObservableRelativeLayout) findViewById(R.id.map_mapContainer);
        mListContainer = findViewById(R.id.map_listContainer);
        
        // The map comes from the fragment declared in the layout, so setContentView must run
        // first. getMap can return null when the map is not available, which is what the null
        // checks in onResume and onPause guard against.
        mMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_mapview))
                .getMap();
        
        // Only the on-screen button is turned off here; the my-location layer itself is toggled in
        // onResume and onPause.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        
        mListView = (ListView) findViewById(R.id.map_listview);
        mListLoader = (FullScreenLoader) findViewById(R.id.map_listLoader);

        KGOTitleBar titleBar = getTitleBar();
        mSecondaryTitleBar = new KGOPlainSecondaryTitleBar(this);
        // The bar stays hidden until a subclass calls showSecondaryTitleBar or
        // setSecondaryTitleBarVisibility, and the switch it carries is hidden with it.
        mSecondaryTitleBar.setVisibility(View.GONE);
        
        mSwitchView = new KGOTitleBarSwitch(this);
        mSwitchView.setLabels(MAP, LIST);

        // The map is the starting view. This runs before the listener below is attached, so it
        // cannot trigger onToggled.
        showMap();
        mSwitchView.setOnToggledListener(new KGOTitleBarSwitch.OnToggledListener() {
            @Override
            public void onToggled(String selected) {
                // A selection matching neither label leaves the current view unchanged.
                if (selected.equals(LIST)) {
                    showList();
                } else if (selected.equals(MAP)) {
                    showMap();
                }
            }
        });
        mSecondaryTitleBar.addActionView(mSwitchView);
        titleBar.addSecondaryBar(mSecondaryTitleBar);
    }
    
    protected void showSecondaryTitleBar() {
        mSecondaryTitleBar.setVisibility(View.VISIBLE);
    }
    
    protected void hideSecondaryTitleBar() {
        mSecondaryTitleBar.setVisibility(View.GONE);
    }
    
    protected void setSecondaryTitleBarVisibility(int visibility) { //Pass in View.VISIBLE, View.INVISIBLE, or View.GONE
		mSecondaryTitleBar.setVisibility(visibility);
	}
    
    protected void setSecondaryTitle(String title){
    	mSecondaryTitleBar.setTitle(title);
    }
    
    /**
     * showList and showMap each keep exactly one container visible and the switch matching it, so
     * code can call either directly without the UI drifting out of sync.
     */
    protected void showList() {
        mSwitchView.setSelected(LIST);
        mMapContainer.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
    }
    
    protected void showMap() {
        mSwitchView.setSelected(MAP);
        mMapContainer.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.GONE);
    }

    protected void setOverlays() {}

    @Override
    protected void onResume() {
        super.onResume();
        
        // The location layer is only active while the screen is in front, because onPause disables
        // it again.
        if(mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if(mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
    }


    /**
     * Returns the same layout that onCreate sets directly.
     */
    protected int getLayoutId() {
        return R.layout.common_map_list_toggle;
    }
    
    protected void showDeviceLocation() {
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// Reads only the network provider's cached fix, so no new location request is made. A null
    	// result, such as when no fix is cached, shows a toast instead of moving the camera.
    	Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    	if (location != null) {
    		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    		// Animates to the fix at zoom level 16 instead of jumping there.
    		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    	} else {
    		Toast.makeText(this, getString(R.string.device_no_location_found), Toast.LENGTH_SHORT).show();
    	}
    }
}
