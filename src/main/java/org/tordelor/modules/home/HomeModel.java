/*
 * Holds the home screen's state between requests: the last answered context, the server's module
 * list, the alert and the customize icon URL. All four are replaced together when an answer
 * parses. fetchModules is the only writer of that state. getModules and getModuleSettings read it,
 * choosing between the server list and the list saved in the home module's shared preferences
 * according to whether the site uses the custom context. saveCustomization writes the saved list
 * as a JSON array and turns the custom context on; clearCustomization only removes the list.
 */
package org.tordelor.modules.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.Module;
import org.tordelor.TordelorApplication;
import org.tordelor.common.connection.JSONHelper;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.site.TordelorSite;

/**
 * Fetches the modules that the home screen lists for a context, with the home alert, from the
 * site's server, and keeps the user's own list of modules (the custom context).
 */
public class HomeModel {

    private static final int API_VERSION = 1;
    /**
     * Preference key of the saved list: a JSON array of objects, each with a tag and a visible
     * flag.
     */
    private static final String CUSTOM_MODULES = "custom_modules";

    public interface OnModulesUpdatedListener {
        /** The modules to list, in order; null when they could not be fetched. */
        public void onModulesUpdated(List<Module> modules);
    }

    private final String mModuleTag;
    private String mContextId;
    /**
     * Starts empty, so getModules returns an empty list rather than null before the first answer.
     */
    private List<Module> mServerModules = new ArrayList<Module>();
    private HomeAlert mAlert;
    private String mCustomizeOnlyIconURL;

    public HomeModel(String moduleTag) {
        mModuleTag = moduleTag;
    }

    /**
     * Asks the server for the context's modules and alert; a null context is the last one the
     * server answered for, at first the site's default. The context becomes the current one only
     * when the answer comes. The listener gets the user's own list while the site uses the custom
     * context.
     */
    public void fetchModules(Context context, final OnModulesUpdatedListener listener, String contextId) {
        // The id is fixed here, so a later change of mContextId cannot alter which context this
        // answer is recorded under.
        final String requestedId = contextId != null ? contextId : mContextId;
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On success the list is built when the message is delivered, so it reflects the
                // custom-context setting at that moment.
                listener.onModulesUpdated(msg.arg1 == MobileWebApi.SUCCESS ? getModules() : null);
            }
        };
        HashMap<String, String> params = new HashMap<String, String>();
        // No context parameter is sent while the id is null, which is the case when no id is given
        // before any answer.
        if (requestedId != null) {
            params.put("context", requestedId);
        }
        MobileWebApi api = new MobileWebApi(true, context, handler);
        api.requestJSONObject(mModuleTag, API_VERSION, "modules", params,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long timestamp) throws JSONException {
                        // The modules array is parsed first, so a missing array throws before any
                        // field changes.
                        mServerModules = modules(response.getJSONArray("modules"));
                        mAlert = HomeAlert.factory(response);
                        mCustomizeOnlyIconURL = JSONHelper.optString(response, "customize_icon");
                        // The context is recorded only after the fields parse, so a failed request
                        // leaves the previous context in effect; HomeActivity then reselects that
                        // context.
                        mContextId = requestedId;
                        // This success message is what makes the handler call the listener with
                        // the modules.
                        MobileWebApi.sendSuccessMessage(handler);
                    }
                });
    }

    /** The modules the home screen shows: the user's visible ones, else the server's list. */
    public List<Module> getModules() {
        // Without the custom context, the field itself is returned rather than a copy, so callers
        // share the server list.
        if (!TordelorSite.getCurrentSite().getUsesCustomContext()) {
            return mServerModules;
        }
        List<Module> modules = new ArrayList<Module>();
        // Hidden modules are dropped and the saved order is kept, since the settings map is a
        // LinkedHashMap.
        for (Map.Entry<Module, Boolean> entry : getModuleSettings().entrySet()) {
            if (entry.getValue()) {
                modules.add(entry.getKey());
            }
        }
        return modules;
    }

    /** The context of the last answered request; null for the site's default. */
    public String getContextId() {
        return mContextId;
    }

    /** The alert of the last answer; null when it had no notice. */
    public HomeAlert getAlert() {
        return mAlert;
    }

    public String getCustomizeOnlyIconURL() {
        return mCustomizeOnlyIconURL;
    }

    /**
     * The modules of the customize screen in order, each with whether the home screen shows it:
     * the saved list while the site uses the custom context, else the server's list, all shown.
     */
    public LinkedHashMap<Module, Boolean> getModuleSettings() {
        LinkedHashMap<Module, Boolean> settings = new LinkedHashMap<Module, Boolean>();
        String saved = preferences().getString(CUSTOM_MODULES, null);
        // Both cases fall back to the server list with every module shown. Examples: a fresh
        // install with nothing saved yet, or a site that does not use the custom context even
        // though a list is saved.
        if (saved == null || !TordelorSite.getCurrentSite().getUsesCustomContext()) {
            for (Module module : mServerModules) {
                settings.put(module, true);
            }
            return settings;
        }
        try {
            JSONArray entries = new JSONArray(saved);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Tags of modules the site does not hold are skipped. A duplicate tag keeps its
                // first position but takes the last visible flag.
                Module module = TordelorSite.getCurrentSite().getModule(entry.getString("tag"));
                if (module != null) {
                    settings.put(module, entry.getBoolean("visible"));
                }
            }
        } catch (JSONException e) {
            // A saved string that does not parse, or an entry without a tag or a visible flag,
            // throws an exception rather than yielding an empty list.
            throw new IllegalStateException("Bad saved module list", e);
        }
        return settings;
    }

    /** Saves the user's list (modules in order, each with whether it is shown); the site then uses it. */
    public void saveCustomization(LinkedHashMap<Module, Boolean> settings) {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<Module, Boolean> entry : settings.entrySet()) {
                // The map's insertion order becomes the array's order, which getModuleSettings
                // reads back.
                entries.put(new JSONObject().put("tag", entry.getKey().getTag()).put("visible", entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next read.
        preferences().edit().putString(CUSTOM_MODULES, entries.toString()).apply();
        // Saving switches the site to the custom context, so getModules uses this list from now
        // on.
        TordelorSite.getCurrentSite().setUsesCustomContext(true);
    }

    public void clearCustomization() {
        // The site's custom-context flag is left as it is. With no saved list, getModuleSettings
        // falls back to the server list either way.
        preferences().edit().remove(CUSTOM_MODULES).apply();
    }

    private SharedPreferences preferences() {
        // The preferences belong to the module that this model's tag names at the current site.
        return TordelorSite.getCurrentSite().getModule(mModuleTag)
                .getModuleSharedPreferences(TordelorApplication.getApplication());
    }

    /** The site's modules named by the tags, in their order; tags the app does not hold are left out. */
    static List<Module> modules(JSONArray tags) throws JSONException {
        List<Module> modules = new ArrayList<Module>();
        for (int i = 0; i < tags.length(); i++) {
            // Unknown tags give null and are skipped. For example, tags a, x, b with no module x
            // give [a, b].
            Module module = TordelorSite.getCurrentSite().getModule(tags.getString(i));
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }
}
