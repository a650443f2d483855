/*
 * Shows one direction of a transit route as a map and as a list of stops. The map holds path
 * polylines, stop markers and vehicle markers. The screen falls back to list-only when the
 * direction has neither a geographic center nor any vehicles. The Direction arrives through a
 * static SmallActivityCache whose long key travels in the intent, and an unknown key finishes the
 * activity. Three periodic drivers keep the data current: a route refresher, an arrival-times loop
 * and a vehicle loop. All three are resumed in onResume and paused in onPause, and they redraw
 * through setOverlays, addVehicles and the stop adapter. Vehicle icons are decoded and scaled on a
 * background thread into a synchronized map, and marker work is then posted back through a
 * Handler.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.MapBaseActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.maps.ObservableRelativeLayout;
import org.tordelor.common.views.ImageDiskCache;
import org.tordelor.common.views.KGOPlainSecondaryTitleBar;
import org.tordelor.common.views.RemoteImageView;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.common.views.TwoLineActionRow;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

public class TransitRouteMapListActivity extends MapBaseActivity {
    /**
     * The direction being shown; every stop, vehicle, path and bounds lookup in this class goes
     * through it.
     */
    private RouteItem.Direction mDirection;    
    private TransitRouteDetailsRefresher mRouteRefresher;
    /**
     * False only when the direction had no center and no vehicles at creation; the refresh and
     * arrival loops skip all marker work when it is false.
     */
    private boolean mHasMap;
    
    private Context mContext;
    private UpdateArrivalTimesTimedLoop mUpdateTimesTimedLoop;
    private UpdateVehiclesTimedLoop mUpdateVehiclesTimedLoop;

    private StopAdapter mStopListAdapter;
    
    /**
     * Read only together with mSelectedMarker, and only when that marker is non-null and its info
     * window is open; it supplies the refreshed snippet text.
     */
    private StopItem mSelectedStop;
    private Marker mSelectedMarker;
    /**
     * Built in the same order as mDirection.mStopList, so a marker's index here is also its stop's
     * index there; the info-window click relies on this.
     */
    private ArrayList<Marker> mStopMarkers;
    /**
     * Null until the first addVehicles call; after that, each call removes every marker in it and
     * replaces the list.
     */
    private ArrayList<Marker> mVehicleMarkers;
    
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the icon-loading
     * thread uses it to get back there.
     */
    Handler mVehicleUpdateHandler = new Handler(); // For updating the marker map
    
    /**
     * Used as a set (every value is true); it is non-null only while an icon-loading thread is
     * running, which stops a second load from starting.
     */
    HashMap<String, Boolean> mPendingIconUrls;
    /**
     * Synchronized because the loading thread writes bitmaps while the UI thread reads them in
     * addVehicles.
     */
    Map<String, Bitmap> mIconBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    ImageDiskCache mImageDiskCache;

    /**
     * Lets launch hand the Direction object to the new activity by a long id instead of
     * serializing it into the intent.
     */
    private static SmallActivityCache<RouteItem.Direction> sDirectionCache =
        new SmallActivityCache<RouteItem.Direction>();
    private static final String DIRECTIONS_CACHE_KEY = "cache_key";  

    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // A Play Services failure is only printed, and creation continues with the map setup.
        try {
            MapsInitializer.initialize(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        mContext = this;
        // A missing extra gives -1; any key the cache cannot resolve yields null, and the activity
        // finishes without building any views.
        long cacheKey = getIntent().getLongExtra(DIRECTIONS_CACHE_KEY, -1);
        mDirection = sDirectionCache.get(cacheKey);
        if (mDirection == null) {
            finish();
        } else {
            setupRouteRefresher();
            setupServiceIcon();
            setSecondaryTitle(mDirection.getRoute().getTitle());
            mSecondaryTitleBar.setTapListener(new KGOPlainSecondaryTitleBar.KGOTitleBarTapListener() {
                @Override
                public void onTap(View view) {
                    if (mSwitchView.getCurrentState().equals(MAP)) {
                        // Recenter the map on the route
                        centerMap(true); 
                    }
                }
            });            
            populateListView();
            mUpdateTimesTimedLoop = new UpdateArrivalTimesTimedLoop();
            mUpdateVehiclesTimedLoop = new UpdateVehiclesTimedLoop();
            // Maps a tapped info window back to its stop by index; vehicle markers are not in
            // mStopMarkers, so they give -1 and are ignored.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    int markerIndex = mStopMarkers.indexOf(marker);
                    if (markerIndex >= 0) {
                        StopItem stop = mDirection.mStopList.get(markerIndex);
                        TransitStopActivity.launch(mContext, getModule(), stop);
                    }
                }
            });
            
            // Set which screen we see - if there's no map, show list
            RouteItem.GeoRectangle geoRect = mDirection.getGeoRectangle();
            // List-only mode: with no bounds to fit and no vehicle to zoom to, centerMap would
            // have nothing to aim at.
            if (!geoRect.hasCenter() && mDirection.getVehicles().isEmpty()) {
                mHasMap = false;
                showList();
                hideSecondaryTitleBar();
            } else {
                mHasMap = true;
                // Recenters without animation whenever the map container gets new bounds, because
                // a bounds-based camera update needs a laid-out map; centerMap also does nothing
                // while the width is still 0.
                mMapContainer.setOnBoundsChangedListener(new ObservableRelativeLayout.OnBoundsChangedListener() {
                    @Override
                    public void onBoundsChanged(int left, int top, int right, int bottom) {
                        centerMap(false);
                    }
                });          
                showSecondaryTitleBar();
            }
        }
    }

    
    protected void setupRouteRefresher() {
        mRouteRefresher = new TransitRouteDetailsRefresher(this, getModule(), mDirection.getRoute());
        mRouteRefresher.setRefreshListener(new TransitRouteDetailsRefresher.RouteRefreshListener() {

            @Override
            public void onRouteRefresh() {
                // When a refresh finds the route has no directions, this opens the unavailable
                // screen; finish() does not return, so the list and markers below are still
                // updated in this call.
                if (!mDirection.getRoute().hasDirections()) {
                    // On refresh if there are no directions available,
                    // we'll launch the screen saying that
                    TransitRouteScheduleUnavailableActivity.launch(mContext, getModule(), mDirection.getRoute(), false);
                    finish();
                }
                // Re-copies the stops and takes a new timestamp before notifying, so every row
                // shows times relative to the same moment.
                mStopListAdapter.refreshCurrentStopsData();
                mStopListAdapter.notifyDataSetChanged();   
                if (mHasMap) {
                    if (mSelectedMarker != null && mSelectedMarker.isInfoWindowShown()) {
                        mSelectedMarker.setSnippet(mSelectedStop.getUpcomingArrivalTimesSummary(TransitRouteMapListActivity.this, System.currentTimeMillis()));
                    }
                    // Redraws vehicles only from icons already in mIconBitmaps; new icon URLs are
                    // loaded by the vehicle loop.
                    addVehicles();
                }
            }
        });  
    }

    /**
     * Shows the route's service logo, loaded from its image URL, in the map's lower-right image
     * view.
     */
    protected void setupServiceIcon() {
        RemoteImageView ri = (RemoteImageView) findViewById(R.id.map_lowerRightImageView);
        ri.setVisibility(View.VISIBLE);
        String imgUrl = mDirection.getRoute().getService().getImgUrl();
        ri.setURL(imgUrl);
    }


    @Override
    protected void showList() {
        super.showList();
        TextView listEmptyTV = (TextView) findViewById(R.id.map_listviewEmptyTV);
        // The empty-state text appears only when the adapter has no stops; the loader is hidden in
        // both cases, since stops come from the direction already in memory.
        if (mStopListAdapter.isEmpty()) {
            listEmptyTV.setVisibility(View.VISIBLE);
            listEmptyTV.setText(getModuleString("route_information_not_available"));                    
        } else {
            listEmptyTV.setVisibility(View.GONE);
        }
        mListLoader.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }
       
    private void centerMap(boolean animated) {
        // Draws the overlays first, so markers and paths are in place before the camera moves.
        setOverlays();
        CameraUpdate update;
        RouteItem.GeoRectangle rect = mDirection.getGeoRectangle();
        // Three cases. Fit the route bounds with standard padding. Otherwise zoom to level 16 on
        // the first vehicle. With neither, log and use a fixed fallback point at zoom 2.
        if (rect.hasCenter()) {
            LatLng northeast = new LatLng(rect.getMaxLatitude(), rect.getMaxLongitude());
            LatLng southwest = new LatLng(rect.getMinLatitude(), rect.getMinLongitude());
            LatLngBounds bounds = new LatLngBounds(southwest, northeast); 
            int pixelPadding = getResources().getDimensionPixelOffset(R.dimen.standardPadding);
            update = CameraUpdateFactory.newLatLngBounds(bounds , pixelPadding);
        } else if (!mDirection.getVehicles().isEmpty()){
            RouteItem.Vehicle vehicle = mDirection.getVehicles().get(0);
            update = CameraUpdateFactory.newLatLngZoom(vehicle.getLocation(), 16.0f);
        } else {
            Log.e("TransitRouteMapListActivity", "Transit Map is trying to center on nothing. Consider this a divide by zero. CANNOT COMPUTE");
            update = CameraUpdateFactory.newLatLngZoom(new LatLng(42.3919, -71.1025), 2.0f);
        }
        int width = mMapContainer.getWidth();
        // At width 0 the camera is left alone; the bounds-changed listener calls this again once
        // the container has been measured.
        if (width > 0) {
            if (animated) {
                mMap.animateCamera(update);
            } else {
                mMap.moveCamera(update);
            }
        }
    }
    
    @Override
    protected boolean isScrollable() {
        return false;
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    
    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }
    
    @Override
    protected void setOverlays() {
        super.setOverlays();
        addRoute();
        addStops();
        addVehicles();
    }
    
    private void addRoute() {
        RouteItem route = mDirection.getRoute();
        float width = getResources().getDimension(R.dimen.transitPathWidth);
        int routeColor = route.mColor;
        for (RouteItem.TransitPath path : route.getPaths()) {
            // Paths with no points are skipped; every other path becomes one polyline in the
            // route's color, at the width given by the dimen resource.
            if (path.mPoints.size() > 0) {
                PolylineOptions options = new PolylineOptions()
                                                .width(width)
                                                .color(routeColor)
                                                .addAll(path.mPoints);
                mMap.addPolyline(options);
            }
        }
    }
    
    private void addStops() {
        // One timestamp for all stops, so every snippet is computed against the same "now".
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
        for (StopItem stop : mDirection.mStopList) {
            MarkerOptions options = new MarkerOptions()
                                            .position(stop.getGeoLocation())
                                            .title(stop.getName())
                                            .snippet(stop.getUpcomingArrivalTimesSummary
                                                        (this, currentTimeMillis));
            // Stops flagged by getUpcomingStatus get a distinct pin; all others keep the default
            // marker.
            if (stop.getUpcomingStatus()) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.module_transit_map_pin_shuttle_stop_complete_next));
            }
                                            
            Marker marker = mMap.addMarker(options);
            stopMarkers.add(marker);
        }
        // Assigned only after every marker is added, so the field switches from the old list to
        // the complete new one in one step.
        mStopMarkers = stopMarkers;
    }
    
    private void addVehicles() {
        // Old vehicle markers are removed before new ones are added, so each vehicle appears at
        // most once, at its latest position.
        if (mVehicleMarkers != null) {
            for (Marker marker : mVehicleMarkers) {
                marker.remove();
            }
        }

        mVehicleMarkers = new ArrayList<Marker>();
        
        for (RouteItem.Vehicle v : mDirection.getVehicles()) {
            Bitmap iconBitmap = mIconBitmaps.get(v.getIconUrl());
            // A vehicle whose icon is not loaded yet gets no marker; it appears on the first call
            // after its bitmap is stored.
            if (iconBitmap != null) {
                BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(iconBitmap);                

                MarkerOptions options = new MarkerOptions().position(v.getLocation()).icon(bd);

                Marker marker = mMap.addMarker(options);

                mVehicleMarkers.add(marker);

            }
        }
    }

    /**
     * Synchronized so two callers cannot both see a null mPendingIconUrls and start two loads. A
     * call made while a load is running does nothing. When every icon is already cached, the
     * thread still starts with an empty set and just posts addVehicles, which is how vehicle
     * positions get redrawn after each fetch.
     */
    private synchronized void updateVehicleIcons() {
        if (mImageDiskCache == null) {
            mImageDiskCache = new ImageDiskCache(this);
        }

        // Read on the calling thread and captured as final for the loader thread.
        final int displayDpi = getResources().getDisplayMetrics().densityDpi;
        
        if (mPendingIconUrls == null) {
            mPendingIconUrls = new HashMap<String, Boolean>();
            
            for (RouteItem.Vehicle vehicle : mDirection.getVehicles()) {
                if (!mIconBitmaps.containsKey(vehicle.getIconUrl())) {
                    mPendingIconUrls.put(vehicle.getIconUrl(), true);
                }
            }

            // Load and scale the missing icons off the UI thread
            new Thread() {
                public void run() {
                    for (String url : mPendingIconUrls.keySet()) {
                        byte[] bytes = mImageDiskCache.getImageBytes(url);
                        // URLs with no bytes, or bytes that do not decode, are skipped; their
                        // vehicles stay without markers until a later call tries again.
                        if (bytes == null) {
                            continue;
                        }
                        Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (unscaledBitmap == null) {
                            continue;
                        }

                        // Scales from the 160 dpi baseline to the screen density. For example, a
                        // 32 px icon at densityDpi 320 becomes 32 * 320 / 160 = 64 px.
                        int width = unscaledBitmap.getWidth() * displayDpi / DisplayMetrics.DENSITY_DEFAULT;
                        int height = unscaledBitmap.getHeight() * displayDpi / DisplayMetrics.DENSITY_DEFAULT;
                        Bitmap bitmap = Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);    
                        
                        if (bitmap != null) {
                            mIconBitmaps.put(url, bitmap);
                        }
                    }
                    
                    // Cleared only after every URL has been tried, so the next updateVehicleIcons
                    // call can start a fresh load.
                    mPendingIconUrls = null;

                    // Marker changes are posted to the UI thread through the handler created with
                    // the activity.
                    mVehicleUpdateHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addVehicles();
                        }
                    });
                }
            }.start();
        }
    }
    

    
    @Override
    protected void onResume() {
        super.onResume();
        // The three drivers started here are stopped in onPause, so no polling or fetching runs
        // while the screen is in the background.
        mUpdateTimesTimedLoop.resume();
        mRouteRefresher.resume();
        mUpdateVehiclesTimedLoop.resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mUpdateTimesTimedLoop.pause();
        mRouteRefresher.pause();
        mUpdateVehiclesTimedLoop.pause();

    }
    
    @Override
    public TransitModule getModule() {
        return (TransitModule) super.getModule();
    }


    /**
     * Keeps its own list, which it refills from mDirection.mStopList, plus a timestamp shared by
     * all rows until the next refresh.
     */
    private class StopAdapter extends SimpleArrayAdapter<StopItem> {

        private ArrayList<StopItem> mStopListArray;
        private long mCurrentTimeMillis; // AKA: Now

        public StopAdapter(Context context, ArrayList<StopItem> emptyStopList) {
            super(context, emptyStopList, R.layout.common_boring_action_row);
            mCurrentTimeMillis = System.currentTimeMillis();
            mStopListArray = emptyStopList;
        }
        
        public void refreshCurrentStopsData() {
            mCurrentTimeMillis = System.currentTimeMillis();
            // Clears and refills the same list object given to the superclass constructor, so
            // notifyDataSetChanged then shows the current stops.
            mStopListArray.clear(); // This is a LOCAL array. WE store all the stops. 
            for (StopItem stop : mDirection.mStopList) {
                mStopListArray.add(stop);
            }
        }
        
        
        @Override
        public void updateView(StopItem stop, View view) {
            TwoLineActionRow actionRow = (TwoLineActionRow) view;
            actionRow.setTitle(stop.getName());
            actionRow.setSubtitle(stop.getUpcomingArrivalTimesSummary(mContext, mCurrentTimeMillis));
        }
        
    }
    
    private void populateListView() {
        // Starts from an empty list and fills it right away, so the adapter and the direction hold
        // the same stops in the same order.
        mStopListAdapter = new StopAdapter(this, new ArrayList<StopItem>());

        mStopListAdapter.refreshCurrentStopsData();
        mListView.setAdapter(mStopListAdapter);
        
        // What happens when you click the stops view
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Launches the stop screen for the tapped row's stop, taken from the adapter by
                // position.
                StopItem stop = (StopItem) parent.getItemAtPosition(position);
                TransitStopActivity.launch(mContext, getModule(), stop);
            }
        });
    }
    
    
    /**
     * Constructed with 20. On each run it refreshes the list times and, when a marker's info
     * window is open, its snippet.
     */
    private class UpdateArrivalTimesTimedLoop extends TimedLoop {
        
        UpdateArrivalTimesTimedLoop() {
            super(20);
        }
        
        @Override
        protected void execute() {
            if (mStopListAdapter != null) {
                mStopListAdapter.refreshCurrentStopsData();
                mStopListAdapter.notifyDataSetChanged();
                if (mHasMap && mSelectedMarker != null && mSelectedMarker.isInfoWindowShown()) {
                    mSelectedMarker.setSnippet(mSelectedStop.getUpcomingArrivalTimesSummary(TransitRouteMapListActivity.this, System.currentTimeMillis()));
                }
            }
            // Called after every run, even when the adapter does not exist yet.
            continueLoop();
        }
    }

    /**
     * continueLoop is called only from the fetch callback, so the next fetch waits for the
     * previous response. A failed fetch skips the icon update but still keeps the loop going.
     */
    private class UpdateVehiclesTimedLoop extends TimedLoop {
        
        private static final int WAIT_TIME = 5;
        
        UpdateVehiclesTimedLoop() {
            super(WAIT_TIME);
        }
        
        @Override
        protected void execute() {
            TransitModel model = getModule().getModel();
            model.fetchVehicleUpdates(mContext, mDirection.getRoute(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        updateVehicleIcons();
                    }
                    continueLoop();
                }
            });
        }
    }
    
    /**
     * Stores the direction in the static cache and puts its id in the intent; it builds the intent
     * for TransitScheduleSliderActivity and passes this class to the site's startActivity.
     */
    public static void launch(Context context, final Module module, RouteItem.Direction direction, boolean noAnimation) {
        Intent intent = new Intent(context, TransitScheduleSliderActivity.class);
        
        long directionsCacheId = sDirectionCache.put(direction);
        intent.putExtra(DIRECTIONS_CACHE_KEY, directionsCacheId);
        
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        
        TordelorSite.getCurrentSite().startActivity(context, module, intent, TransitRouteMapListActivity.class);
    }


}
