/*
 * Stub server part: the home module's answers, from stubs/data/home.json.
 */
package org.tordelor.stubs;

import java.util.Map;

import org.json.JSONObject;

class HomeStub implements StubServer.ModuleStub {

    public Object answer(StubServer server, String command, Map<String, String> params) throws Exception {
        JSONObject data = server.data("home.json");
        if (command.equals("modules")) {
            // The asked context's home: its modules, its alert (link, moduleID, notice) and the
            // customize icon as an absolute URL; no context means the site's default one.
            String context = params.containsKey("context") ? params.get("context") : data.getString("default_context");
            JSONObject contexts = data.getJSONObject("contexts");
            if (!contexts.has(context)) {
                throw new IllegalArgumentException("unknown context " + context);
            }
            JSONObject answer = contexts.getJSONObject(context);
            if (answer.has("customize_icon")) {
                answer.put("customize_icon", server.getBaseUrl() + "/files/" + answer.getString("customize_icon"));
            }
            return answer;
        }
        throw new IllegalArgumentException("unknown command " + command);
    }
}
