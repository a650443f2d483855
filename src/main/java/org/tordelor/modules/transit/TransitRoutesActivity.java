/*
 * Shows the route list. onCreate asks the module's model for the routes while a full-screen loader
 * covers the list. The reply either hides the loader and fills the list, or leaves the loader
 * showing an error. A tap fetches that route's details before choosing the next screen, because
 * the choice depends on the directions those details supply.
 */
package org.tordelor.modules.transit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.FullScreenLoader;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.common.views.TwoLineActionRow;

/**
 * The transit home: the routes with their summaries. A tap fetches the route's details and opens
 * its schedule, or the schedule-unavailable screen when it has no directions.
 */
public class TransitRoutesActivity extends ModuleActivity {

    private ListView mList;
    private FullScreenLoader mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        mList = new ListView(this);
        mLoader = new FullScreenLoader(this, null);
        content.addView(mList);
        // Added after the list so it is drawn over the list until the routes arrive.
        content.addView(mLoader);
        setContentView(content);
        mLoader.showLoading();
        getModule().getModel().fetchRoutes(this, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mLoader.setVisibility(View.GONE);
                    // On success the reply's obj is expected to be the route list; the cast is
                    // unchecked.
                    showRoutes((List<RouteItem>) msg.obj);
                } else {
                    mLoader.showError();
                }
            }
        });
    }

    private void showRoutes(List<RouteItem> routes) {
        mList.setAdapter(new SimpleArrayAdapter<RouteItem>(this, routes, R.layout.common_boring_action_row) {
            @Override
            public void updateView(RouteItem route, View view) {
                TwoLineActionRow row = (TwoLineActionRow) view;
                row.setTitle(route.getTitle());
                // The subtitle is the route's complete summary, computed again each time the row
                // is bound.
                row.setSubtitle(route.getCompleteSummary(TransitRoutesActivity.this, getModule()));
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRoute((RouteItem) parent.getItemAtPosition(position));
            }
        });
    }

    private void openRoute(final RouteItem route) {
        // Details are fetched on every tap, including repeat taps on the same route.
        getModule().getModel().fetchRouteDetails(this, route, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On failure only a toast appears and the user stays on the list.
                if (msg.arg1 != MobileWebApi.SUCCESS) {
                    Toast.makeText(TransitRoutesActivity.this, R.string.common_loading_failed, Toast.LENGTH_SHORT).show();
                } else if (route.hasDirections()) {
                    TransitScheduleSliderActivity.launch(TransitRoutesActivity.this, getModule(), route);
                } else {
                    TransitRouteScheduleUnavailableActivity.launch(TransitRoutesActivity.this, getModule(), route, false);
                }
            }
        });
    }

    @Override
    public TransitModule getModule() {
        // Relies on the framework having bound this activity to a TransitModule.
        return (TransitModule) super.getModule();
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return true;
    }

    @Override
    protected boolean isScrollable() {
        return false;
    }
}
