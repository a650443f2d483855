/*
 * Declares the transit module to the framework: its home screen is the route list, it offers no
 * search and no menu options, and it owns the TransitModel that the transit screens reach through
 * getModule().getModel().
 */
package org.tordelor.modules.transit;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;

/**
 * Transit: the site's routes, their schedules, maps and stops.
 */
public class TransitModule extends Module {

    private TransitModel mModel;

    public TransitModule(String id, String tag, String title) {
        super(id, tag, title);
    }

    @Override
    public int getVersionMin() {
        return 1;
    }

    @Override
    public int getVersionMax() {
        return 1;
    }

    @Override
    public Class<? extends Activity> getModuleHomeActivity(Context context) {
        return TransitRoutesActivity.class;
    }

    @Override
    public SearchController<?> getSearchController(Context context) {
        return null;
    }

    /**
     * Created on first call and then kept, so every caller of this module instance shares one
     * model, keyed by the module's tag.
     */
    public TransitModel getModel() {
        if (mModel == null) {
            mModel = new TransitModel(getTag());
        }
        return mModel;
    }

    @Override
    public List<KGOMenuItem> getPrimaryOptions() {
        return null;
    }

    @Override
    public List<KGOMenuItem> getSecondaryOptions() {
        return null;
    }

    @Override
    public boolean onItemSelected(Activity activity, String itemId) {
        return false;
    }
}
