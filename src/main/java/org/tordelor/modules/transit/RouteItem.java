/*
 * Models a transit route with its service, paths, directions, stops and vehicles, all filled by
 * the parsers in TransitModel. update merges a freshly parsed route into this one: plain fields
 * are replaced, lists are cleared and refilled rather than swapped, and directions with a matching
 * id keep their object and take the fresh data through Direction.update. Each direction points
 * back to its route through mRoute, and update re-points any newly added direction to this route.
 */
package org.tordelor.modules.transit;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.Module;

/**
 * A transit route: its title and summary, service, colour and paths, and its directions with
 * their stops and vehicles. Fetching again updates the same objects, so screens holding a
 * direction see the new data.
 */
public class RouteItem {

    String mId;
    String mTitle;
    String mSummary;
    /**
     * Defaults to running. getCompleteSummary adds the not-running text only when this is false.
     */
    boolean mRunning = true;
    int mColor;
    Service mService = new Service();
    final ArrayList<TransitPath> mPaths = new ArrayList<TransitPath>();
    /**
     * After an update, the order follows the order of the fresh route's directions.
     */
    final ArrayList<Direction> mDirections = new ArrayList<Direction>();

    /** Who runs the route; its image shows on the map. */
    public static class Service {
        String mTitle;
        String mImgUrl;

        public String getImgUrl() {
            return mImgUrl;
        }
    }

    /** A line the route's vehicles travel. */
    public static class TransitPath {
        final ArrayList<LatLng> mPoints = new ArrayList<LatLng>();
    }

    /** The rectangle around a direction's stops; it has no centre when there are no stops. */
    public static class GeoRectangle {
        /**
         * Set only when bounds came with the direction. While it is false, the four limits stay 0
         * and carry no meaning.
         */
        boolean mHasCenter;
        double mMinLatitude;
        double mMaxLatitude;
        double mMinLongitude;
        double mMaxLongitude;

        public boolean hasCenter() {
            return mHasCenter;
        }

        public double getMinLatitude() {
            return mMinLatitude;
        }

        public double getMaxLatitude() {
            return mMaxLatitude;
        }

        public double getMinLongitude() {
            return mMinLongitude;
        }

        public double getMaxLongitude() {
            return mMaxLongitude;
        }
    }

    /** A vehicle on the road, with its map icon. */
    public static class Vehicle {
        String mId;
        LatLng mLocation;
        String mIconUrl;

        public LatLng getLocation() {
            return mLocation;
        }

        public String getIconUrl() {
            return mIconUrl;
        }
    }

    /** One direction of the route: its stops in order, bounds and vehicles. */
    public static class Direction {
        String mId;
        String mName;
        /**
         * Points back to the owning route. It is set at parse time, and RouteItem.update keeps it
         * on the long-lived route.
         */
        RouteItem mRoute;
        GeoRectangle mGeoRectangle = new GeoRectangle();
        final ArrayList<Vehicle> mVehicles = new ArrayList<Vehicle>();
        final ArrayList<StopItem> mStopList = new ArrayList<StopItem>();

        public RouteItem getRoute() {
            return mRoute;
        }

        public String getName() {
            return mName;
        }

        public GeoRectangle getGeoRectangle() {
            return mGeoRectangle;
        }

        public List<Vehicle> getVehicles() {
            return mVehicles;
        }

        /** Takes the other direction's data, keeping this object and its lists. */
        void update(Direction fresh) {
            mName = fresh.mName;
            // The rectangle object is replaced, not copied into, so a reference taken earlier from
            // getGeoRectangle keeps the old bounds.
            mGeoRectangle = fresh.mGeoRectangle;
            // mId and mRoute are left unchanged, since RouteItem.update calls this only for a
            // direction whose id already matches.
            mStopList.clear();
            mStopList.addAll(fresh.mStopList);
            mVehicles.clear();
            mVehicles.addAll(fresh.mVehicles);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public Service getService() {
        return mService;
    }

    public List<TransitPath> getPaths() {
        return mPaths;
    }

    public List<Direction> getDirections() {
        return mDirections;
    }

    public boolean hasDirections() {
        return !mDirections.isEmpty();
    }

    Direction getDirection(String id) {
        for (Direction direction : mDirections) {
            // A linear search by id where the first match wins. An id with no match, including
            // null, gives null.
            if (direction.mId.equals(id)) {
                return direction;
            }
        }
        return null;
    }

    /** The summary, then the module's "route not running" text when the route is not running. */
    public String getCompleteSummary(Context context, Module module) {
        // A null summary counts as empty. trim then drops the leading newline, so a stopped route
        // with no summary gives only the not-running text.
        String summary = mSummary == null ? "" : mSummary;
        if (!mRunning) {
            // The string resource is found by a name built from the module tag. For example, a tag
            // "transit" looks up transit_route_not_running.
            int id = context.getResources().getIdentifier(module.getTag() + "_route_not_running",
                    "string", context.getPackageName());
            summary = (summary + "\n" + context.getString(id)).trim();
        }
        return summary;
    }

    /** Takes the fresh route's details; directions that stay keep their objects. */
    void update(RouteItem fresh) {
        mTitle = fresh.mTitle;
        mSummary = fresh.mSummary;
        mRunning = fresh.mRunning;
        mColor = fresh.mColor;
        // Service is swapped as a whole object, unlike the lists, which are refilled.
        mService = fresh.mService;
        mPaths.clear();
        mPaths.addAll(fresh.mPaths);
        // The new order is collected in a separate list so that getDirection still searches the
        // old directions during the loop. For example, old [A, B] and fresh [B', C] give [B
        // updated from B', C], and A is dropped.
        ArrayList<Direction> directions = new ArrayList<Direction>();
        for (Direction direction : fresh.mDirections) {
            Direction kept = getDirection(direction.mId);
            if (kept == null) {
                // A new direction still points to the parsed route, so it is re-pointed to this
                // route, the one callers keep.
                direction.mRoute = this;
                kept = direction;
            } else {
                kept.update(direction);
            }
            directions.add(kept);
        }
        mDirections.clear();
        mDirections.addAll(directions);
    }
}
