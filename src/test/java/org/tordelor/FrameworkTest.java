/*
 * Drives the app's framework in a Robolectric run: the home launcher, module screens bound to
 * their module, the web API's response cache and its policies, FixedCache eviction, and
 * JSONHelper's readers for missing values.
 */
package org.tordelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.tordelor.common.activity.ModuleActivity;
import org.tordelor.common.connection.JSONHelper;
import org.tordelor.common.connection.MobileWebApi;
import org.tordelor.common.views.KGOSearchMenuItem;
import org.tordelor.lib.FixedCache;
import org.tordelor.modules.athletics.AthleticsActivity;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;

public class FrameworkTest extends AppRun {

    @Test
    public void launcherListsTheSitesModulesAndOpensOne() throws Exception {
        final HomeActivity home = launcher();
        final ViewGroup list = (ViewGroup) home.findViewById(R.id.homeSpringboardListLayout);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals("[Athletics, Photos, Transit, Campus Guide, Campus News]", titles.toString());

        // Row 1 is Photos, in the order asserted above.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        Module photos = TordelorSite.getCurrentSite().getModule("photos");
        assertEquals(photos.getModuleHomeActivity(home).getName(), started.getComponent().getClassName());
        // Building the started intent into an activity checks the module tag extra: the new
        // screen's getModule() must return the same photos module object.
        ModuleActivity opened = (ModuleActivity) Robolectric.buildActivity(
                photos.getModuleHomeActivity(home), started).create().get();
        assertEquals(photos, opened.getModule());

        // the title bar: the module's title and its primary options
        list.getChildAt(0).performClick();
        ModuleActivity athletics = (ModuleActivity) Robolectric.buildActivity(
                AthleticsActivity.class, shadowOf(home).getNextStartedActivity()).create().get();
        assertEquals("Athletics", ((TextView) athletics.getTitleBar().findViewById(R.id.titleModuleHomeBtn)).getText());
        assertEquals(View.VISIBLE, athletics.getTitleBar().getOptionView(KGOSearchMenuItem.ID).getVisibility());
    }

    /** Sends a home "modules" request and returns the message the handler gets. */
    private Message request(MobileWebApi.CachePolicy policy, boolean search, String context) throws Exception {
        // An array, so the anonymous handler can store the reply in a final local.
        final Message[] result = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the message once handleMessage returns.
                result[0] = Message.obtain(msg);
            }
        };
        MobileWebApi api = new MobileWebApi(true, null, handler);
        api.setCachePolicy(policy);
        api.setIsSearchQuery(search);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("context", context);
        api.requestJSONObject("home", 1, "modules", params, new MobileWebApi.JSONObjectResponseListener(handler) {
            @Override
            public void onResponse(JSONObject response, long timestamp) {
                MobileWebApi.sendSuccessMessage(handler, response);
            }
        });
        // Blocks until the handler has run, since the reply arrives asynchronously.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void webApiCacheServesFreshEntriesStaleOnlyWhenAllowedAndParentsDropTheirPages() throws Exception {
        // 86400000 ms is one day (24 × 60 × 60 × 1000), so these entries count as fresh for the
        // rest of the test.
        MobileWebApi.CachePolicy day = new MobileWebApi.CachePolicy(86400000);
        // The first two calls reach the server and cache the "*" and "students" pages of the same
        // command.
        assertEquals(MobileWebApi.SUCCESS, request(day, false, "*").arg1);
        assertEquals(MobileWebApi.SUCCESS, request(day, false, "students").arg1);
        MobileWebApi.CachePolicy parent = new MobileWebApi.CachePolicy(0);
        // A parent policy with zero age fetches "*" again from the server.
        parent.markAsParent();
        assertEquals(MobileWebApi.SUCCESS, request(parent, false, "*").arg1);

        String server = System.getProperty(TordelorSite.BASE_URL_PROPERTY);
        // From here on every request that reaches the network fails, so a SUCCESS must come from
        // the cache.
        System.setProperty(TordelorSite.BASE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            assertEquals(MobileWebApi.SUCCESS, request(day, false, "*").arg1);
            // the fresh parent page dropped the other cached page of the same command
            assertEquals(MobileWebApi.ERROR, request(day, false, "students").arg1);
            // A search query is not served from the cache, even though "*" is cached.
            assertEquals(MobileWebApi.ERROR, request(day, true, "*").arg1);
            // Zero age makes the cached "*" too old; only allowStaleCache, below, lets it be
            // served.
            assertEquals(MobileWebApi.ERROR, request(new MobileWebApi.CachePolicy(0), false, "*").arg1);
            MobileWebApi.CachePolicy stale = new MobileWebApi.CachePolicy(0);
            stale.allowStaleCache();
            assertEquals(MobileWebApi.SUCCESS, request(stale, false, "*").arg1);
        } finally {
            // Restores the server address for the other tests.
            System.setProperty(TordelorSite.BASE_URL_PROPERTY, server);
        }
        // a server's refusal is an error too
        assertEquals(MobileWebApi.ERROR, request(null, false, "nobody").arg1);
    }

    @Test
    public void fixedCacheDropsTheOldestKeyAndJsonHelperReadsMissingValues() throws Exception {
        // Holds at most two keys.
        FixedCache<String, Integer> cache = new FixedCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Rewriting "a" makes it newer than "b", so putting "c" evicts "b": the order goes a, b →
        // b, a → a, c.
        cache.put("a", 3);
        cache.put("c", 4);
        // Copied into a TreeMap so the printed order is sorted, whatever order the cache keeps.
        assertEquals("{a=3, c=4}", new java.util.TreeMap<String, Integer>(cache).toString());

        JSONObject json = new JSONObject("{\"s\":\"x\",\"n\":null,\"b\":\"1\",\"i\":\"7\"}");
        assertEquals("x", JSONHelper.optString(json, "s"));
        // JSON null and a missing key both read as null.
        assertNull(JSONHelper.optString(json, "n"));
        assertNull(JSONHelper.optString(json, "missing"));
        // The string "1" reads as true.
        assertTrue(JSONHelper.optBoolean(json, "b"));
        assertFalse(JSONHelper.optBoolean(json, "missing"));
        // A numeric string is parsed; a missing key reads as 0.
        assertEquals(7, JSONHelper.optInt(json, "i"));
        assertEquals(0, JSONHelper.optInt(json, "missing"));
    }
}
