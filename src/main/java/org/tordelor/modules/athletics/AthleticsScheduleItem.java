/*
 * Builds one game from one JSON object of the schedule answer.
 */
package org.tordelor.modules.athletics;

import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;

/**
 * A game of a sport's schedule; location and url are null when the server gives none.
 */
public class AthleticsScheduleItem {
    public String title;
    /** Seconds since 1970. */
    public long unixTime;
    public String location;
    public String url;

    public AthleticsScheduleItem(JSONObject object) throws JSONException {
        // title and unixtime are required: a missing or mistyped value throws JSONException, and
        // no game is built.
        title = object.getString("title");
        unixTime = object.getLong("unixtime");
        location = JSONHelper.optString(object, "location");
        url = JSONHelper.optString(object, "url");
    }
}
