/*
 * Sends a system search to the athletics module. When the intent lacks a module tag, this adds the
 * tag that the generic search screen works from.
 */
package org.tordelor.modules.athletics;

import android.os.Bundle;

import org.tordelor.Module;
import org.tordelor.common.search.SearchActivity;
import org.tordelor.common.story.StoryItem;
import org.tordelor.site.TordelorSite;

/**
 * The athletics module's search: the search box's ACTION_SEARCH intent lands here.
 */
public class AthleticsSearchActivity extends SearchActivity<StoryItem> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The search box's intent names no module: this screen searches the athletics module.
        if (!getIntent().hasExtra(TordelorSite.EXTRA_MODULE_TAG)) {
            for (Module module : TordelorSite.getCurrentSite().getModules()) {
                if (module instanceof AthleticsModule) {
                    // Every athletics module found tags the intent. If there is more than one, the
                    // last one in the site's order wins, because putExtra overwrites.
                    getIntent().putExtra(TordelorSite.EXTRA_MODULE_TAG, module.getTag());
                }
            }
        }
        // The extra goes in before the base onCreate runs, so the base class already sees it.
        super.onCreate(savedInstanceState);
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
        return false;
    }
}
