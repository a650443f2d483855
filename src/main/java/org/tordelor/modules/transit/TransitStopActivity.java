/*
 * Shows one stop's name and the summary of its upcoming arrivals, taking the stop from a static
 * cache whose key launch places in the intent. The summary is computed once, against the clock at
 * onCreate, and is not refreshed while the screen stays open.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.tordelor.R;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.lib.SmallActivityCache;
import org.tordelor.site.TordelorSite;

/**
 * A stop: its name and its upcoming arrivals. A missing cache entry closes the screen.
 */
public class TransitStopActivity extends ModuleActivity {

    private static final String STOP_CACHE_KEY = "stop_cache_id";
    private static SmallActivityCache<StopItem> sStopCache = new SmallActivityCache<StopItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_transit_stop_detail);
        // With no key in the intent the lookup uses -1; a null result closes the screen before any
        // view is filled.
        StopItem stop = sStopCache.get(getIntent().getLongExtra(STOP_CACHE_KEY, -1));
        if (stop == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.transitStopDetailTitle)).setText(stop.getName());
        ((TextView) findViewById(R.id.transitStopDetailContent))
                .setText(stop.getUpcomingArrivalTimesSummary(this, System.currentTimeMillis()));
    }

    public static void launch(Context context, TransitModule module, StopItem stop) {
        Intent intent = new Intent();
        // Only the key returned by put travels in the intent.
        intent.putExtra(STOP_CACHE_KEY, sStopCache.put(stop));
        TordelorSite.getCurrentSite().startActivity(context, module, intent, TransitStopActivity.class);
    }

    @Override
    protected void onOptionSelected(String optionId) {
    }

    @Override
    protected boolean isModuleHomeActivity() {
        return false;
    }

    @Override
    protected boolean isScrollable() {
        return true;
    }
}
