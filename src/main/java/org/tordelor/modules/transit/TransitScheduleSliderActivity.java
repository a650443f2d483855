/*
 * Builds a set of slider screens for one route, one per direction, each a list of stops under a
 * header. The route arrives through a static cache: launch stores it and puts only the returned
 * key in the intent, and onCreate looks the route up by that key. Each screen builds its view
 * once, on first request. Its header gets one column per run, and each stop row gets one column
 * per arrival time.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.tordelor.R;
import org.tordelor.common.activity.SliderListActivity;
import org.tordelor.common.views.SimpleArrayAdapter;
import org.tordelor.common.views.SliderInterface;
import org.tordelor.lib.DateFormatter;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

/**
 * A route's schedule: a screen per direction, headed by the route and direction, listing the
 * stops with their next arrival times in columns, one per run. A tap on a screen's header or stop
 * opens that direction's map and list. A missing cache entry closes the screen.
 */
public class TransitScheduleSliderActivity extends SliderListActivity {

    private static final String ROUTE_CACHE_KEY = "route_cache_id";
    /**
     * Static, so it outlives any one activity and holds the route between launch and onCreate.
     */
    private static SmallActivityCache<RouteItem> sRouteCache = new SmallActivityCache<RouteItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without the key looks up -1 instead.
        RouteItem route = sRouteCache.get(getIntent().getLongExtra(ROUTE_CACHE_KEY, -1));
        if (route == null) {
            finish();
            return;
        }
        // Every screen is told the total number of directions for its header.
        int count = route.getDirections().size();
        for (RouteItem.Direction direction : route.getDirections()) {
            // A direction with no name is titled by the route instead.
            String title = direction.getName() != null ? direction.getName() : route.getTitle();
            addScreen(new DirectionScreen(direction, count), title);
        }
        setPosition(getPositionValue());
    }

    private class DirectionScreen implements SliderInterface {
        private final RouteItem.Direction mDirection;
        private final int mDirectionCount;
        private ListView mView;

        DirectionScreen(RouteItem.Direction direction, int directionCount) {
            mDirection = direction;
            mDirectionCount = directionCount;
        }

        public View getView() {
            // Built once and kept in mView; later calls return the same list.
            if (mView == null) {
                final Context context = TransitScheduleSliderActivity.this;
                View header = TransitScheduleHeader.createView(context);
                TransitScheduleHeader.populateScheduleHeader(header, mDirection, mDirectionCount, context, getModule());
                LinearLayout segments = TransitScheduleHeader.findSegmentsHeader(header);
                // The column count is the longest arrival list of any stop: stops with 3, 5 and 2
                // times give 5 columns, labelled 1 to 5.
                int runs = 0;
                for (StopItem stop : mDirection.mStopList) {
                    runs = Math.max(runs, stop.getArrivalTimes().size());
                }
                for (int i = 1; i <= runs; i++) {
                    addColumn(segments, getString(R.string.transit_schedule_bus_run, i));
                }
                mView = new ListView(context);
                mView.addHeaderView(header);
                mView.setAdapter(new SimpleArrayAdapter<StopItem>(context, mDirection.mStopList,
                        R.layout.module_transit_schedule_row) {
                    @Override
                    public void updateView(StopItem stop, View row) {
                        ((TextView) row.findViewById(R.id.transitScheduleArrivalTimesTitle)).setText(stop.getName());
                        LinearLayout times = (LinearLayout) row.findViewById(R.id.transitScheduleArrivalTimesLL);
                        // Clears the columns an earlier bind left in this row view before adding
                        // this stop's times.
                        times.removeAllViews();
                        // Every time of the stop is formatted with the same resource pattern and
                        // gets its own column.
                        String format = getString(R.string.transit_schedule_time_format);
                        for (long time : stop.getArrivalTimes()) {
                            addColumn(times, DateFormatter.displayTimestamp(format, time));
                        }
                    }
                });
                mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The position is ignored: the header and every stop row open the same
                    // direction's map and list.
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TransitRouteMapListActivity.launch(context, getModule(), mDirection, false);
                    }
                });
            }
            return mView;
        }

        private void addColumn(LinearLayout row, String text) {
            TextView column = new TextView(TransitScheduleSliderActivity.this);
            column.setText(text);
            // Zero width with weight 1 gives each column an equal share of the row's width; four
            // columns take a quarter each.
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        public void updateView() {
        }

        public void onSelected() {
        }

        public void onHide() {
        }

        public void onDestroy() {
        }
    }

    public static void launch(Context context, TransitModule module, RouteItem route) {
        Intent intent = new Intent();
        // put returns the key that onCreate reads back; the route itself never goes into the
        // intent.
        intent.putExtra(ROUTE_CACHE_KEY, sRouteCache.put(route));
        TordelorSite.getCurrentSite().startActivity(context, module, intent, TransitScheduleSliderActivity.class);
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }
}
