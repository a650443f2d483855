/*
 * Stores each module's bookmarks in its own private preference file, "bookmarks_" plus the module
 * tag, keyed by item id. Each value is a JSON string holding the item's JSON text under "json" and
 * the save time under "time". Saving the same id again replaces its entry.
 */
package org.tordelor.common.bookmark;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items a user bookmarked, per module: each kept by its id with its JSON and the time it was
 * saved.
 */
public class Bookmark {

    private static SharedPreferences prefs(Context context, String moduleTag) {
        return context.getSharedPreferences("bookmarks_" + moduleTag, Context.MODE_PRIVATE);
    }

    public static void saveBookmark(Context context, String json, String moduleTag, String id, long time) {
        String entry;
        try {
            entry = new JSONObject().put("json", json).put("time", time).toString();
        } catch (JSONException e) {
            // Rethrown as an unchecked exception so callers need not handle a JSONException.
            throw new IllegalStateException(e);
        }
        prefs(context, moduleTag).edit().putString(id, entry).apply();
    }

    public static void removeBookmark(Context context, String id, String moduleTag) {
        prefs(context, moduleTag).edit().remove(id).apply();
    }

    public static boolean isBookmarked(Context context, String id, String moduleTag) {
        return prefs(context, moduleTag).contains(id);
    }
}
