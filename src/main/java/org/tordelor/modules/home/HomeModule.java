/*
 * Registers the home screen as a module. It accepts version 1 only, opens HomeActivity, offers no
 * search and no menu options, and owns the one HomeModel that its activities share.
 */
package org.tordelor.modules.home;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.tordelor.Module;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;

/**
 * The home screen: the list of the site's modules for the current context.
 */
public class HomeModule extends Module {

    private HomeModel mModel;

    public HomeModule(String id, String tag, String title) {
        super(id, tag, title);
    }

    @Override
    public int getVersionMin() {
        // Min and max are both 1, which pins the accepted version to 1, the same version HomeModel
        // requests.
        return 1;
    }

    @Override
    public int getVersionMax() {
        return 1;
    }

    @Override
    public Class<? extends Activity> getModuleHomeActivity(Context context) {
        return HomeActivity.class;
    }

    @Override
    public SearchController<?> getSearchController(Context context) {
        return null;
    }

    public HomeModel getModel() {
        // Created on the first call and reused after that, so every activity of this module reads
        // and updates the same model state.
        if (mModel == null) {
            mModel = new HomeModel(getTag());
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
