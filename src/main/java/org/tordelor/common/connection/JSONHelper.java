/*
 * Reads optional values from org.json objects with the app's defaults: null for a missing string,
 * false for a missing flag and 0 for a missing number.
 */
package org.tordelor.common.connection;

import org.json.JSONObject;

public class JSONHelper {

    /** The string at key, or null when the key is missing or holds JSON null. */
    public static String optString(JSONObject object, String key) {
        if (object.isNull(key)) {
            return null;
        }
        // Non-string values come back in their string form, so 5 is returned as "5".
        return object.optString(key, null);
    }

    /** False when the key is missing; "true"/"1" and true count as true. */
    public static boolean optBoolean(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof Number) {
            // intValue truncates, so 2 counts as true but 0.5 counts as false.
            return ((Number) value).intValue() != 0;
        }
        return value != null && (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString())
                || "1".equals(value.toString()));
    }

    /** 0 when the key is missing; numbers given as strings are read too. */
    public static int optInt(JSONObject object, String key) {
        return object.optInt(key, 0);
    }
}
