package org.tordelor.modules.home;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.Module;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.site.TordelorSite;

/**
 * Fetches the modules that the home screen lists for a context from the site's server.
 */
public class HomeModel {

    private static final int API_VERSION = 1;

    public interface OnModulesUpdatedListener {
        /** The modules to list, in order; null when they could not be fetched. */
        public void onModulesUpdated(List<Module> modules);
    }

    private final String mModuleTag;

    public HomeModel(String moduleTag) {
        mModuleTag = moduleTag;
    }

    /** Asks the server for the context's modules; a null context is the site's default. */
    public void fetchModules(Context context, final OnModulesUpdatedListener listener, String contextId) {
        final Handler handler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                listener.onModulesUpdated(msg.arg1 == MobileWebApi.SUCCESS ? (List<Module>) msg.obj : null);
            }
        };
        HashMap<String, String> params = new HashMap<String, String>();
        if (contextId != null) {
            params.put("context", contextId);
        }
        MobileWebApi api = new MobileWebApi(true, context, handler);
        api.requestJSONObject(mModuleTag, API_VERSION, "modules", params,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long timestamp) throws JSONException {
                        MobileWebApi.sendSuccessMessage(handler, modules(response.getJSONArray("modules")));
                    }
                });
    }

    /** The site's modules named by the tags, in their order; tags the app does not hold are left out. */
    static List<Module> modules(JSONArray tags) throws JSONException {
        List<Module> modules = new ArrayList<Module>();
        for (int i = 0; i < tags.length(); i++) {
            Module module = TordelorSite.getCurrentSite().getModule(tags.getString(i));
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }
}
