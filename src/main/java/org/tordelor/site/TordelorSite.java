/*
 * Builds the site from the bundled JSON settings. load reads the asset, the constructor creates
 * each listed module by reflection from its class name, and the result becomes the process-wide
 * current site with its own private preferences. Other code reads the base URL, login tag,
 * contexts and modules from it and finds modules by tag. Module screens start through
 * startActivity, which tags each intent with its module.
 */
package org.tordelor.site;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.Module;
import org.tordelor.common.context.UserSelectableContext;
import org.tordelor.common.webbridge.WebBridgeModule;
import org.tordelor.lib.ResourceReader;

/**
 * The site the app serves: its server's base URL and its modules, built from the settings file
 * assets/site_config.json that ships with the app.
 */
public class TordelorSite {

    private static final String TAG = "TordelorSite";
    static final String SETTINGS_FILE = "site_config.json";
    /** A run points the app at another server (the stub on this machine) with this property. */
    public static final String BASE_URL_PROPERTY = "tordelor.base_url";
    public static final String EXTRA_MODULE_TAG = "module_tag";

    private static TordelorSite sCurrentSite;

    private final JSONObject mSettings;
    private final List<Module> mModules = new ArrayList<Module>();
    /**
     * Set only by load, so getUsesCustomContext and setUsesCustomContext need a site made by load.
     */
    private SharedPreferences mPreferences;

    TordelorSite(JSONObject settings) throws JSONException {
        mSettings = settings;
        // A settings object without "modules" throws here, and load turns that into an
        // IllegalStateException.
        JSONArray modules = settings.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject entry = modules.getJSONObject(i);
            Module module = createModule(entry);
            // Entries whose class could not be created were already logged and are skipped, so
            // this list can be shorter than the settings' list.
            if (module != null) {
                // "embedded" defaults to false when absent.
                module.setEmbedded(entry.optBoolean("embedded", false));
                // Web bridge modules also get the entry's "bridge" object, which is null when the
                // entry has none.
                if (module instanceof WebBridgeModule) {
                    ((WebBridgeModule) module).setBridgeJSON(entry.optJSONObject("bridge"));
                }
                mModules.add(module);
            }
        }
    }

    private static Module createModule(JSONObject entry) throws JSONException {
        String className = entry.getString("class");
        try {
            // Every module class needs a public constructor taking id, tag and title, in that
            // order.
            return (Module) Class.forName(className)
                    .getConstructor(String.class, String.class, String.class)
                    .newInstance(entry.getString("id"), entry.getString("tag"), entry.getString("title"));
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor or a failing constructor all land here, and
            // the site loads without that module. A missing id, tag or title is a JSONException
            // instead and fails the whole load.
            Log.w(TAG, "No module class " + className);
            return null;
        }
    }

    /** Reads the settings and makes the result the current site. */
    public static TordelorSite load(Context context) {
        try {
            InputStream in = context.getAssets().open(SETTINGS_FILE);
            // The current site is replaced only when the settings parse; a failure leaves the
            // previous one in place.
            sCurrentSite = new TordelorSite(new JSONObject(ResourceReader.readText(in)));
            sCurrentSite.mPreferences = context.getSharedPreferences("site", Context.MODE_PRIVATE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad settings in " + SETTINGS_FILE, e);
        }
        return sCurrentSite;
    }

    public static TordelorSite getCurrentSite() {
        return sCurrentSite;
    }

    public JSONObject getSettings() {
        return mSettings;
    }

    public String getBaseUrl() {
        // The system property, when set, takes precedence over the settings' base_url;
        // FrameworkTest swaps it to make requests fail.
        return System.getProperty(BASE_URL_PROPERTY, mSettings.optString("base_url"));
    }

    public String getLoginTag() {
        return mSettings.optString("login_tag");
    }

    /** The contexts of the settings' "contexts" list ({"id", "title"} each), in order. */
    public ArrayList<UserSelectableContext> getSelectableContexts() {
        ArrayList<UserSelectableContext> contexts = new ArrayList<UserSelectableContext>();
        JSONArray entries = mSettings.optJSONArray("contexts");
        // A settings file without "contexts" yields an empty list.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            contexts.add(new UserSelectableContext(entry.optString("id"), entry.optString("title")));
        }
        return contexts;
    }

    /** True while the home screen shows the user's own list of modules instead of a context's. */
    public boolean getUsesCustomContext() {
        return mPreferences.getBoolean("uses_custom_context", false);
    }

    public void setUsesCustomContext(boolean usesCustomContext) {
        // apply writes in the background, but the new value is readable from mPreferences at once.
        mPreferences.edit().putBoolean("uses_custom_context", usesCustomContext).apply();
    }

    public List<Module> getModules() {
        return mModules;
    }

    public Module getModule(String tag) {
        // The first module with the tag wins; an unknown tag gives null.
        for (Module module : mModules) {
            if (module.getTag().equals(tag)) {
                return module;
            }
        }
        return null;
    }

    /** Starts the activity for the module; the started ModuleActivity's getModule() is that module. */
    public void startActivity(Context context, Module module, Intent intent, Class<?> activityClass) {
        intent.setClass(context, activityClass);
        intent.putExtra(EXTRA_MODULE_TAG, module.getTag());
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity, such as the
            // application, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
