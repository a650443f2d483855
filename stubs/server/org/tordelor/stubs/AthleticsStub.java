/*
 * Stub server part: the athletics module's answers (index, genders, sports, news, schedule,
 * search), computed from stubs/data/athletics.json and the request.
 */
package org.tordelor.stubs;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AthleticsStub implements StubServer.ModuleStub {

    public Object answer(StubServer server, String command, Map<String, String> params) throws Exception {
        JSONObject data = server.data("athletics.json");
        switch (command) {
            case "index":
                return new JSONObject().put("sections", data.getJSONArray("sections"));
            case "genders":
                return data.getJSONArray("genders");
            case "sports":
                return new JSONObject().put("sports", select(server, data.getJSONArray("sports"), "gender", need(params, "gender")));
            case "schedule":
                return new JSONObject().put("results", select(server, data.getJSONArray("schedules"), "sport", need(params, "sport")));
            case "news": {
                // "topnews" is every sport's news; pages are start/limit, moreStories what is left.
                String sport = need(params, "sport");
                JSONArray stories = sport.equals("topnews") ? select(server, data.getJSONArray("stories"), null, null)
                        : select(server, data.getJSONArray("stories"), "sport", sport);
                int start = Integer.parseInt(need(params, "start"));
                int end = Math.min(stories.length(), start + Integer.parseInt(need(params, "limit")));
                JSONArray page = new JSONArray();
                for (int i = start; i < end; i++) {
                    page.put(stories.get(i));
                }
                return new JSONObject().put("stories", page).put("moreStories", stories.length() - end);
            }
            case "search": {
                // Stories whose title, description or body hold the filter, at most search_limit.
                String filter = need(params, "filter").toLowerCase(Locale.ROOT);
                if (filter.isEmpty()) {
                    throw new IllegalArgumentException("empty filter");
                }
                JSONArray stories = select(server, data.getJSONArray("stories"), null, null);
                JSONArray found = new JSONArray();
                for (int i = 0; i < stories.length() && found.length() < data.getInt("search_limit"); i++) {
                    JSONObject story = stories.getJSONObject(i);
                    String text = story.optString("title") + " " + story.optString("description") + " " + story.optString("body");
                    if (text.toLowerCase(Locale.ROOT).contains(filter)) {
                        found.put(story);
                    }
                }
                return new JSONObject().put("stories", found);
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static String need(Map<String, String> params, String name) {
        if (!params.containsKey(name)) {
            throw new IllegalArgumentException("missing " + name);
        }
        return params.get(name);
    }

    /** The entries whose key holds value (all when key is null), with file URLs made absolute. */
    private static JSONArray select(StubServer server, JSONArray entries, String key, String value) throws Exception {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (key == null || entry.getString(key).equals(value)) {
                if (entry.has("icon")) {
                    entry.put("icon", server.getBaseUrl() + entry.getString("icon"));
                }
                if (entry.has("image")) {
                    JSONObject image = entry.getJSONObject("image");
                    image.put("src", server.getBaseUrl() + image.getString("src"));
                }
                selected.put(entry);
            }
        }
        return selected;
    }
}
