/*
 * Adds only a launcher to the inherited story details screen. The stories go into a shared cache,
 * and the intent carries just the cache key and the start position.
 */
package org.tordelor.modules.athletics;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.activity.SliderListActivity;
import org.tordelor.common.story.StoryDetailsActivity;
import org.tordelor.common.story.StoryItem;
import org.tordelor.site.TordelorSite;

/**
 * The details slider of athletics stories.
 */
public class AthleticsDetailsActivity extends StoryDetailsActivity {

    /** Opens the stories' slider at position. */
    public static void launchActivity(Context context, Module module, List<StoryItem> items, int position) {
        Intent intent = new Intent();
        // Only the key travels in the intent. The list stays in the inherited sStoryCache, where
        // the opened screen can look it up by that key.
        intent.putExtra(KEY, sStoryCache.put(items));
        intent.putExtra(SliderListActivity.START_POSITION, position);
        TordelorSite.getCurrentSite().startActivity(context, module, intent, AthleticsDetailsActivity.class);
    }
}
