/*
 * Registers the athletics module. It names AthleticsActivity as the home screen, supplies
 * AthleticsNewsSearchController for search and offers only a search item in the primary menu. It
 * also holds one lazily created AthleticsModel, so all screens share that model's caches.
 */
package org.tordelor.modules.athletics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.common.views.KGOSearchMenuItem;

public class AthleticsModule extends Module {

    public AthleticsModule(String moduleNumber, String moduleTag, String moduleName) {
		super(moduleNumber, moduleTag, moduleName);
	}

	private AthleticsModel mModel;
    
    /**
     * Min and max are both 1, so only API version 1 is accepted.
     */
    public int getVersionMin() {
        return 1;
    }

    public int getVersionMax() {
        return 1;
    }

	@Override
	public Class<? extends Activity> getModuleHomeActivity(Context context) {
		return AthleticsActivity.class;
	}

	@Override
	public SearchController<?> getSearchController(Context context) {
		return new AthleticsNewsSearchController(context, this);
	}

    public AthleticsModel getModel() {
        // The model is created on first use, without synchronization, and reused afterwards.
        if (mModel == null) {
            mModel = new AthleticsModel(getTag());
        }
        return mModel;
    }

	@Override
	public List<KGOMenuItem> getPrimaryOptions() {
		List<KGOMenuItem> items = new ArrayList<KGOMenuItem>();
		items.add(new KGOSearchMenuItem());
		return items;
	}

	@Override
	public List<KGOMenuItem> getSecondaryOptions() {
		// Returns null rather than an empty list when there are no secondary options.
		return null;
	}

	@Override
	public boolean onItemSelected(Activity context, String itemId) {
		// No menu item is handled here, so false is always returned.
		return false;
	}
}
