/*
 * Stub server part: the web bridge module "guide"'s answers, from stubs/data/guide.json. Its pages
 * (stubs/data/guide/) are served zipped at /files/guide.zip.
 */
package org.tordelor.stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class GuideStub implements StubServer.ModuleStub {

    public Object answer(StubServer server, String command, Map<String, String> params) throws Exception {
        if (command.equals("search")) {
            // The places whose name holds the query, as the HTML list the index page shows.
            String query = params.containsKey("q") ? params.get("q").toLowerCase() : "";
            JSONArray places = server.data("guide.json").getJSONArray("places");
            StringBuilder html = new StringBuilder("<ul>");
            for (int i = 0; i < places.length(); i++) {
                String name = places.getString(i);
                if (name.toLowerCase().contains(query)) {
                    html.append("<li>").append(name).append("</li>");
                }
            }
            return html.append("</ul>").toString();
        }
        throw new IllegalArgumentException("unknown command " + command);
    }
}
