/*
 * Module entry point for photos. It fixes the supported API version at exactly 1, names
 * PhotosActivity as the home screen, and offers no search controller or menu options. It creates
 * one PhotosModel per module instance on first use, tagged with the module tag. URL requests are
 * routed by page: "index" to the module home, "album" to PhotosAlbumActivity, and "show" to
 * PhotosDetailActivity. canHandleRequest requires "feed" for "album", and both "feed" and "id" for
 * "show".
 */
package org.tordelor.modules.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tordelor.Module;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.site.TordelorSite;

/** Photos module
 *
 */
public class PhotosModule extends Module {
    
	public static final String PAGE_ALBUM = "album";
	public static final String PAGE_SHOW = "show";
	
	/**
	 * Identifies the "set as" menu action
	 */
	public static final String MENU_SET_AS = "set_as";

	public PhotosModule(String id, String tag, String title) {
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
		return PhotosActivity.class;
	}

	@Override
	public SearchController<?> getSearchController(Context context) {
		return null;
	}

	/**
	 * Commits synchronously and returns whether the commit succeeded.
	 */
	public boolean putLong(Context context, String key, long value) {
        return getEditor(context).putLong(key, value).commit();
    }

	/**
	 * Returns defValue when the key is absent from the module's preferences.
	 */
	public long getLong(Context context, String key, long defValue) {
        return getModuleSharedPreferences(context).getLong(key, defValue);
    }

	private PhotosModel mModel;
	
	/**
	 * Created once and reused, so every caller shares the same model.
	 */
	public PhotosModel getModel() {
	    if (mModel == null) {
	        mModel = new PhotosModel(getTag());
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
	public boolean onItemSelected(Activity activity, String item) {
	    return false;
	}

	/**
	 * Every page passes the request parameters under ModuleActivity.EXTRA_PARAMS, which the
	 * activities read back as intent parameters. Unknown pages are ignored.
	 */
	@Override
	protected void handleRequest(Context context, String url, Map<String, String> params) {
		if (url.equals("index")) {
			Intent intent = new Intent();
			// The params are copied into a HashMap because the extra must be Serializable, and a
			// plain Map is not guaranteed to be.
			intent.putExtra(ModuleActivity.EXTRA_PARAMS, new HashMap<String, String>(params));
			launchModuleWithIntent(context, intent);

		} else if (url.equals(PAGE_ALBUM)) {
			Intent intent = new Intent();
			intent.putExtra(ModuleActivity.EXTRA_PARAMS, new HashMap<String, String>(params));
			TordelorSite.getCurrentSite().startActivity(context, this, intent, PhotosAlbumActivity.class);

		} else if (url.equals(PAGE_SHOW)) {
			Intent intent = new Intent();
			intent.putExtra(ModuleActivity.EXTRA_PARAMS, new HashMap<String, String>(params));
			TordelorSite.getCurrentSite().startActivity(context, this, intent, PhotosDetailActivity.class);
		}
	}

	@Override
	protected boolean canHandleRequest(Context context, String url, Map<String, String> params) {
		// "show" with "feed" but no "id" is rejected, which ensures PhotosDetailActivity has an
		// "id" to parse.
		return url.equals("index") || (url.equals(PAGE_ALBUM) && params.containsKey("feed")) ||
			(url.equals(PAGE_SHOW) && params.containsKey("feed") && params.containsKey("id"));
	}
}
