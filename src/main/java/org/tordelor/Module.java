/*
 * Defines the base that every site module extends: a fixed id, tag and title, the abstract hooks
 * that the site and screens call for the home screen, search and title bar options, and a small
 * request router. A request arrives as a page name plus a URL-style query string, which parseQuery
 * turns into a map for the map-taking handleRequest. The default handleRequest opens the home
 * activity for "index" only. TordelorApplication calls onApplicationStart for each module whenever
 * it builds the site, both at launch and again in restartApplication.
 */
package org.tordelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tordelor.common.search.SearchController;
import org.tordelor.common.views.KGOMenuItem;
import org.tordelor.site.TordelorSite;

/**
 * One module of the site: its identity, its home screen, its options and the requests it takes
 * from other modules.
 */
public abstract class Module {

    private final String mId;
    private final String mTag;
    private final String mTitle;
    private boolean mEmbedded;

    public Module(String id, String tag, String title) {
        mId = id;
        mTag = tag;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public abstract int getVersionMin();

    public abstract int getVersionMax();

    public abstract Class<? extends Activity> getModuleHomeActivity(Context context);

    public abstract SearchController<?> getSearchController(Context context);

    public abstract List<KGOMenuItem> getPrimaryOptions();

    public abstract List<KGOMenuItem> getSecondaryOptions();

    /** Returns true when the module handled the option. */
    public abstract boolean onItemSelected(Activity activity, String itemId);

    /** Called once when the application starts. */
    public void onApplicationStart(Context context) {
    }

    public boolean isEmbedded() {
        return mEmbedded;
    }

    public void setEmbedded(boolean embedded) {
        mEmbedded = embedded;
    }

    /**
     * Each module gets its own private preference file, "module_" plus its tag, so modules with
     * distinct tags never share keys.
     */
    public SharedPreferences getModuleSharedPreferences(Context context) {
        return context.getSharedPreferences("module_" + mTag, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call; nothing is stored until the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor(Context context) {
        return getModuleSharedPreferences(context).edit();
    }

    /** Opens the module's home activity with the given intent's extras. */
    public void launchModuleWithIntent(Context context, Intent intent) {
        // The site starts the activity; this method only supplies the module and its home activity
        // class.
        TordelorSite.getCurrentSite().startActivity(context, this, intent, getModuleHomeActivity(context));
    }

    public void handleRequest(Context context, String page, String query) {
        handleRequest(context, page, parseQuery(query));
    }

    public boolean canHandleRequest(Context context, String page, String query) {
        return canHandleRequest(context, page, parseQuery(query));
    }

    /** The module's home answers the "index" page; modules override this for their own pages. */
    protected void handleRequest(Context context, String page, Map<String, String> params) {
        // Pages other than "index" are ignored here. A module that adds pages overrides both this
        // method and canHandleRequest so that the two agree.
        if (page.equals("index")) {
            launchModuleWithIntent(context, new Intent());
        }
    }

    protected boolean canHandleRequest(Context context, String page, Map<String, String> params) {
        return page.equals("index");
    }

    /** Parses "a=1&b=x%20y" into a map; a null or empty query gives an empty map. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.length() == 0) {
            return params;
        }
        // For example, "a=1&b=x%20y&&c&q=a=b" gives a:"1", b:"x y", c:"" and q:"a=b". Empty pairs
        // are skipped, a pair without '=' gets an empty value, and only the first '=' splits a
        // pair. A repeated key keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(Uri.decode(key), Uri.decode(value));
        }
        return params;
    }
}
