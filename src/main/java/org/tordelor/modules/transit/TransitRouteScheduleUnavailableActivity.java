/*
 * Shows a route's title and its complete summary on a screen used when the route has no schedule.
 * The map list activity opens it when a refresh finds no directions. The RouteItem is handed over
 * through a static SmallActivityCache whose long id travels in the intent, and onCreate finishes
 * at once if the cache cannot resolve that id.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.tordelor.Module;
import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

public class TransitRouteScheduleUnavailableActivity extends ModuleActivity {

    TextView mTitleView;
    TextView mSubtitleView;
    RouteItem mRoute;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.module_transit_schedule_unavailable_header);


        mTitleView = (TextView) findViewById(R.id.transitScheduleRouteDirectionTitle);
        mSubtitleView = (TextView) findViewById(R.id.transitScheduleRouteDirectionSubtitle);    

        // A missing extra gives -1; if the lookup returns null, the activity finishes before any
        // text is set.
        long cacheID = getIntent().getLongExtra(ROUTE_CACHE_KEY, -1);
        mRoute = sRoutesCache.get(cacheID);
        if (mRoute == null) {
            finish();
        } else {

            mTitleView.setText(mRoute.getTitle());
            mSubtitleView.setText(mRoute.getCompleteSummary(this, getModule()));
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

    
    /**
     * Holds routes passed by launch so the RouteItem reaches the new activity by a long id rather
     * than being serialized.
     */
    private static SmallActivityCache<RouteItem> sRoutesCache =
        new SmallActivityCache<RouteItem>();
    private static final String ROUTE_CACHE_KEY = "route_cache_id";  
    
    /**
     * Puts the route in the cache, stores its id under ROUTE_CACHE_KEY, optionally turns off the
     * transition animation, and starts the activity through the current site.
     */
    public static void launch(Context context, Module module, RouteItem route, boolean noAnimation) {
        Intent intent = new Intent(context, TransitRouteScheduleUnavailableActivity.class);
        
        long routeCacheId = sRoutesCache.put(route);
        intent.putExtra(ROUTE_CACHE_KEY, routeCacheId);
        
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        
        TordelorSite.getCurrentSite().startActivity(context, module, intent, TransitRouteScheduleUnavailableActivity.class);
    }

}
