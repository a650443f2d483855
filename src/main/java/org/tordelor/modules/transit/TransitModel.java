/*
 * Wraps three server commands, "routes", "route" and "vehicles", around one request helper.
 * request builds a handler that receives the network reply, runs the given Result on the JSON, and
 * sends a new message to the caller's handler with arg1 copied and obj set to Result's return
 * value. The static parsers build RouteItem, Direction, StopItem and Vehicle objects from JSON.
 * fetchRouteDetails merges a parsed route into the caller's route, and fetchVehicleUpdates refills
 * its vehicle lists, so references the caller holds stay valid.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tordelor.common.connection.JSONHelper;
import org.tordelor.common.connection.MobileWebApi;

/**
 * Fetches the routes, a route's details and its vehicles from the site's server. Details and
 * vehicles update the given route in place on the UI thread; the handler then gets arg1 SUCCESS
 * or ERROR.
 */
public class TransitModel {

    private static final int API_VERSION = 1;

    private final String mModuleTag;

    public TransitModel(String moduleTag) {
        mModuleTag = moduleTag;
    }

    /** The handler's obj is the List of RouteItem on success. */
    public void fetchRoutes(Context context, Handler handler) {
        request(context, "routes", new HashMap<String, String>(), handler, new Result() {
            Object apply(JSONObject response) throws JSONException {
                List<RouteItem> routes = new ArrayList<RouteItem>();
                JSONArray items = response.getJSONArray("routes");
                for (int i = 0; i < items.length(); i++) {
                    routes.add(parseRoute(items.getJSONObject(i)));
                }
                return routes;
            }
        });
    }

    /**
     * On success, the handler's obj is the same route object that was passed in, now merged with
     * the parsed reply.
     */
    public void fetchRouteDetails(Context context, final RouteItem route, Handler handler) {
        request(context, "route", routeParams(route), handler, new Result() {
            Object apply(JSONObject response) throws JSONException {
                route.update(parseRoute(response));
                return route;
            }
        });
    }

    /**
     * Only vehicle lists change. Directions the route does not know are skipped, and directions
     * missing from the reply keep their old vehicles.
     */
    public void fetchVehicleUpdates(Context context, final RouteItem route, Handler handler) {
        request(context, "vehicles", routeParams(route), handler, new Result() {
            Object apply(JSONObject response) throws JSONException {
                JSONArray directions = response.getJSONArray("directions");
                for (int i = 0; i < directions.length(); i++) {
                    JSONObject item = directions.getJSONObject(i);
                    RouteItem.Direction direction = route.getDirection(item.getString("id"));
                    if (direction != null) {
                        direction.mVehicles.clear();
                        direction.mVehicles.addAll(parseVehicles(item.getJSONArray("vehicles")));
                    }
                }
                return route;
            }
        });
    }

    /** The route's id and now, the time the server reckons arrivals and positions from. */
    private static HashMap<String, String> routeParams(RouteItem route) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", route.mId);
        // The time is sent in whole seconds since the epoch, so 12345678 ms is sent as 12345.
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    private abstract static class Result {
        /** Runs on the UI thread; returns the handler's obj. */
        abstract Object apply(JSONObject response) throws JSONException;
    }

    private void request(Context context, String command, HashMap<String, String> params,
            final Handler handler, final Result result) {
        // The no-argument Handler binds to the looper of the thread that called the fetch method,
        // so apply runs on that thread.
        final Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A new message is obtained for the caller's handler, because the incoming one is
                // still being dispatched and cannot be sent again.
                Message out = Message.obtain(handler);
                out.arg1 = msg.arg1;
                // On a failed request, arg1 passes through unchanged and obj stays null.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    try {
                        out.obj = result.apply((JSONObject) msg.obj);
                    } catch (JSONException e) {
                        out.arg1 = MobileWebApi.ERROR;
                    }
                }
                handler.sendMessage(out);
            }
        };
        // The listener is built on uiHandler, and a successful response is put into a success
        // message on that handler, so it reaches handleMessage above to be parsed.
        new MobileWebApi(true, context, uiHandler).requestJSONObject(mModuleTag, API_VERSION, command,
                params, new MobileWebApi.JSONObjectResponseListener(uiHandler) {
                    @Override
                    public void onResponse(JSONObject response, long timestamp) {
                        MobileWebApi.sendSuccessMessage(uiHandler, response);
                    }
                });
    }

    static RouteItem parseRoute(JSONObject json) throws JSONException {
        RouteItem route = new RouteItem();
        // id and title are required, so getString throws when either is missing and the whole
        // fetch reports ERROR.
        route.mId = json.getString("id");
        route.mTitle = json.getString("title");
        route.mSummary = JSONHelper.optString(json, "summary");
        // A missing running key counts as running.
        route.mRunning = json.optBoolean("running", true);
        // The colour arrives as hex digits without the '#'. For example, "ff0000" parses to red,
        // and a missing field gives black.
        route.mColor = Color.parseColor("#" + json.optString("color", "000000"));
        JSONObject service = json.optJSONObject("service");
        if (service != null) {
            route.mService.mTitle = JSONHelper.optString(service, "title");
            route.mService.mImgUrl = JSONHelper.optString(service, "image");
        }
        JSONArray paths = json.optJSONArray("paths");
        // Each path is an array of [lat, lon] pairs, and a missing paths key gives a route with no
        // paths.
        for (int i = 0; paths != null && i < paths.length(); i++) {
            RouteItem.TransitPath path = new RouteItem.TransitPath();
            JSONArray points = paths.getJSONArray(i);
            for (int j = 0; j < points.length(); j++) {
                JSONArray point = points.getJSONArray(j);
                path.mPoints.add(new LatLng(point.getDouble(0), point.getDouble(1)));
            }
            route.mPaths.add(path);
        }
        JSONArray directions = json.optJSONArray("directions");
        // Each direction points to this new route object until RouteItem.update re-points new ones
        // to the kept route.
        for (int i = 0; directions != null && i < directions.length(); i++) {
            route.mDirections.add(parseDirection(directions.getJSONObject(i), route));
        }
        return route;
    }

    private static RouteItem.Direction parseDirection(JSONObject json, RouteItem route) throws JSONException {
        RouteItem.Direction direction = new RouteItem.Direction();
        direction.mId = json.getString("id");
        direction.mName = JSONHelper.optString(json, "name");
        direction.mRoute = route;
        JSONObject bounds = json.optJSONObject("bounds");
        // Bounds are optional, and without them the rectangle keeps hasCenter false.
        if (bounds != null) {
            RouteItem.GeoRectangle rect = direction.mGeoRectangle;
            rect.mHasCenter = true;
            rect.mMinLatitude = bounds.getDouble("min_lat");
            rect.mMaxLatitude = bounds.getDouble("max_lat");
            rect.mMinLongitude = bounds.getDouble("min_lon");
            rect.mMaxLongitude = bounds.getDouble("max_lon");
        }
        // Unlike bounds, stops, arrives and vehicles are required arrays.
        JSONArray stops = json.getJSONArray("stops");
        for (int i = 0; i < stops.length(); i++) {
            JSONObject item = stops.getJSONObject(i);
            StopItem stop = new StopItem();
            stop.mId = item.getString("id");
            stop.mName = item.getString("name");
            stop.mLocation = new LatLng(item.getDouble("lat"), item.getDouble("lon"));
            // A missing upcoming key gives false.
            stop.mUpcoming = item.optBoolean("upcoming");
            JSONArray arrives = item.getJSONArray("arrives");
            for (int j = 0; j < arrives.length(); j++) {
                // Server seconds become milliseconds, so 120 gives 120000, matching the
                // millisecond times that StopItem compares with now.
                stop.mArrivalTimes.add(arrives.getLong(j) * 1000);
            }
            direction.mStopList.add(stop);
        }
        direction.mVehicles.addAll(parseVehicles(json.getJSONArray("vehicles")));
        return direction;
    }

    /**
     * Every vehicle needs id, lat, lon and icon. Any missing one throws and turns the whole
     * request into ERROR.
     */
    private static List<RouteItem.Vehicle> parseVehicles(JSONArray items) throws JSONException {
        List<RouteItem.Vehicle> vehicles = new ArrayList<RouteItem.Vehicle>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            RouteItem.Vehicle vehicle = new RouteItem.Vehicle();
            vehicle.mId = item.getString("id");
            vehicle.mLocation = new LatLng(item.getDouble("lat"), item.getDouble("lon"));
            vehicle.mIconUrl = item.getString("icon");
            vehicles.add(vehicle);
        }
        return vehicles;
    }
}
