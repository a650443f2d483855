/*
 * Stub server part: the transit module's answers, from stubs/data/transit.json. Each direction's
 * vehicles run a loop of the route's period (minutes), each behind the first by its lag; a stop is
 * passed "at" minutes into the loop. Arrival times and vehicle positions are reckoned from the
 * request's "time" (seconds; the server's clock when absent).
 */
package org.tordelor.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TransitStub implements StubServer.ModuleStub {

    private static final int ARRIVALS = 3;

    public Object answer(StubServer server, String command, Map<String, String> params) throws Exception {
        JSONObject data = server.data("transit.json");
        JSONArray routes = data.getJSONArray("routes");
        if (command.equals("routes")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < routes.length(); i++) {
                list.put(summary(routes.getJSONObject(i)));
            }
            return new JSONObject().put("routes", list);
        }
        JSONObject route = null;
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getString("id").equals(params.get("id"))) {
                route = routes.getJSONObject(i);
            }
        }
        if (route == null) {
            throw new IllegalArgumentException("unknown route " + params.get("id"));
        }
        long time = params.containsKey("time") ? Long.parseLong(params.get("time")) : System.currentTimeMillis() / 1000;
        JSONArray directions = new JSONArray();
        JSONArray items = route.getJSONArray("directions");
        for (int i = 0; i < items.length(); i++) {
            JSONObject direction = items.getJSONObject(i);
            JSONObject answer = new JSONObject().put("id", direction.getString("id"))
                    .put("vehicles", vehicles(server, route, direction, time));
            if (command.equals("route")) {
                answer.put("name", direction.getString("name"));
                stops(route, direction, time, answer);
            }
            directions.put(answer);
        }
        if (command.equals("vehicles")) {
            return new JSONObject().put("directions", directions);
        }
        if (!command.equals("route")) {
            throw new IllegalArgumentException("unknown command " + command);
        }
        JSONObject service = data.getJSONObject("services").getJSONObject(route.getString("service"));
        JSONArray paths = new JSONArray();
        if (route.getJSONArray("path").length() > 0) {
            paths.put(route.getJSONArray("path"));
        }
        return summary(route).put("paths", paths).put("directions", directions)
                .put("service", new JSONObject().put("title", service.getString("title"))
                        .put("image", server.getBaseUrl() + "/files/" + service.getString("image")));
    }

    private static JSONObject summary(JSONObject route) throws JSONException {
        return new JSONObject().put("id", route.getString("id")).put("title", route.getString("title"))
                .put("summary", route.getString("summary")).put("running", route.optBoolean("running", true))
                .put("color", route.getString("color"));
    }

    /** The lags of the direction's runs: its vehicles', or one run when it has none. */
    private static List<Integer> lags(JSONObject direction) throws JSONException {
        List<Integer> lags = new ArrayList<Integer>();
        JSONArray vehicles = direction.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            lags.add(vehicles.getJSONObject(i).getInt("lag"));
        }
        return lags.isEmpty() ? Collections.singletonList(0) : lags;
    }

    /** Puts the stops with their next arrivals (the soonest stop is "upcoming") and their bounds. */
    private static void stops(JSONObject route, JSONObject direction, long time, JSONObject answer) throws JSONException {
        long period = route.getInt("period") * 60L;
        JSONArray stops = direction.getJSONArray("stops");
        JSONArray out = new JSONArray();
        long soonest = Long.MAX_VALUE;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.getJSONObject(i);
            List<Long> times = new ArrayList<Long>();
            for (int lag : lags(direction)) {
                long first = time + Math.floorMod((stop.getInt("at") + lag) * 60L - time, period);
                for (int k = 0; k < ARRIVALS; k++) {
                    times.add(first + k * period);
                }
            }
            Collections.sort(times);
            times = times.subList(0, ARRIVALS);
            soonest = Math.min(soonest, times.get(0));
            double lat = stop.getDouble("lat"), lon = stop.getDouble("lon");
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
            out.put(new JSONObject().put("id", stop.getString("id")).put("name", stop.getString("name"))
                    .put("lat", lat).put("lon", lon).put("arrives", new JSONArray(times)));
        }
        for (int i = 0; i < out.length(); i++) {
            JSONObject stop = out.getJSONObject(i);
            stop.put("upcoming", stop.getJSONArray("arrives").getLong(0) == soonest);
        }
        answer.put("stops", out);
        if (out.length() > 0) {
            answer.put("bounds", new JSONObject().put("min_lat", minLat).put("max_lat", maxLat)
                    .put("min_lon", minLon).put("max_lon", maxLon));
        }
    }

    /**
     * Each vehicle's place on its loop: between the stops it passed last and passes next, or along
     * the route's path (its points evenly spaced in time) when the direction has no stops.
     */
    private static JSONArray vehicles(StubServer server, JSONObject route, JSONObject direction, long time)
            throws JSONException {
        int period = route.getInt("period");
        JSONArray stops = direction.getJSONArray("stops");
        JSONArray path = route.getJSONArray("path");
        int n = stops.length() > 0 ? stops.length() : path.length();
        double[][] track = new double[n][];
        for (int i = 0; i < n; i++) {
            track[i] = stops.length() > 0
                    ? new double[] {stops.getJSONObject(i).getInt("at"), stops.getJSONObject(i).getDouble("lat"),
                            stops.getJSONObject(i).getDouble("lon")}
                    : new double[] {(double) i * period / n, path.getJSONArray(i).getDouble(0),
                            path.getJSONArray(i).getDouble(1)};
        }
        JSONArray out = new JSONArray();
        JSONArray vehicles = direction.getJSONArray("vehicles");
        for (int v = 0; v < vehicles.length() && n > 0; v++) {
            JSONObject vehicle = vehicles.getJSONObject(v);
            double minute = Math.floorMod(time - vehicle.getInt("lag") * 60L, period * 60L) / 60.0;
            int i = n - 1;
            while (track[i][0] > minute) {
                i--;
            }
            double[] from = track[i];
            double[] to = track[(i + 1) % n];
            double end = i + 1 < n ? to[0] : period;
            double f = (minute - from[0]) / (end - from[0]);
            out.put(new JSONObject().put("id", vehicle.getString("id"))
                    .put("lat", from[1] + f * (to[1] - from[1])).put("lon", from[2] + f * (to[2] - from[2]))
                    .put("icon", server.getBaseUrl() + "/files/" + vehicle.getString("icon")));
        }
        return out;
    }
}
