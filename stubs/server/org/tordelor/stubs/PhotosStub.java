/*
 * Stub server part: the photos module's answers, from stubs/data/photos.json. "albums" lists the
 * albums; "list" gives one album by "id" with its photos from "start" (default 0), at most
 * "limit" (default all), and the album's show_author/show_date/show_description flags. Image
 * paths in the data become absolute URLs of this server's /files/.
 */
package org.tordelor.stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class PhotosStub implements StubServer.ModuleStub {

    private static final String[] FLAGS = {"show_author", "show_date", "show_description"};

    public Object answer(StubServer server, String command, Map<String, String> params) throws Exception {
        JSONArray albums = server.data("photos.json").getJSONArray("albums");
        String files = server.getBaseUrl() + "/files/";
        if (command.equals("albums")) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                result.put(album(albums.getJSONObject(i), files));
            }
            return new JSONObject().put("albums", result);
        }
        if (command.equals("list")) {
            JSONObject data = null;
            for (int i = 0; i < albums.length(); i++) {
                if (albums.getJSONObject(i).getString("id").equals(params.get("id"))) {
                    data = albums.getJSONObject(i);
                }
            }
            if (data == null) {
                throw new IllegalArgumentException("unknown album " + params.get("id"));
            }
            JSONArray photos = data.getJSONArray("photos");
            int start = Integer.parseInt(params.getOrDefault("start", "0"));
            int end = Math.min(photos.length(), params.containsKey("limit")
                    ? start + Integer.parseInt(params.get("limit")) : photos.length());
            JSONArray page = new JSONArray();
            for (int i = start; i < end; i++) {
                JSONObject photo = new JSONObject(photos.getJSONObject(i).toString());
                photo.put("thumbnailUrl", files + photo.remove("thumb"));
                photo.put("imgUrl", files + photo.remove("img"));
                page.put(photo);
            }
            JSONObject result = new JSONObject().put("album", album(data, files)).put("photos", page);
            for (String flag : FLAGS) {
                result.put(flag, data.getInt(flag));
            }
            return result;
        }
        throw new IllegalArgumentException("unknown command " + command);
    }

    /** The album's summary: id, title, thumbnail URL and photo count. */
    private static JSONObject album(JSONObject data, String files) throws Exception {
        return new JSONObject().put("id", data.getString("id")).put("title", data.getString("title"))
                .put("thumbnailUrl", files + data.getString("thumb"))
                .put("totalItems", data.getJSONArray("photos").length());
    }
}
