/*
 * Reads a tab's id and title from a JSON object; getString throws JSONException when either key is
 * missing.
 */
package org.tordelor.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab of a module's home screen: its id and its title.
 */
public class TabItem {
    public String id;
    public String title;

    public TabItem(JSONObject object) throws JSONException {
        id = object.getString("id");
        title = object.getString("title");
    }
}
