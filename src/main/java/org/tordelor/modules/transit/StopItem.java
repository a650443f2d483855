/*
 * Holds one stop parsed by TransitModel and turns its arrival times into a short text of minutes.
 * getUpcomingArrivalTimesSummary skips times before now and floors each remaining gap to whole
 * minutes. It joins them with the two-item separator when exactly two remain, and with the list
 * separator otherwise.
 */
package org.tordelor.modules.transit;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.tordelor.R;

/**
 * A stop of a route's direction: its name, place, next arrival times, and whether it is the stop
 * the route's vehicles reach next.
 */
public class StopItem {

    String mId;
    String mName;
    LatLng mLocation;
    boolean mUpcoming;
    /** Arrival times in milliseconds, earliest first. */
    final List<Long> mArrivalTimes = new ArrayList<Long>();

    public String getName() {
        return mName;
    }

    public LatLng getGeoLocation() {
        return mLocation;
    }

    public boolean getUpcomingStatus() {
        return mUpcoming;
    }

    public List<Long> getArrivalTimes() {
        return mArrivalTimes;
    }

    /** "Arrives in 3, 13, 23 min" (two items: "3 and 13") for the arrivals not before now. */
    public String getUpcomingArrivalTimesSummary(Context context, long nowMillis) {
        List<String> minutes = new ArrayList<String>();
        for (long time : mArrivalTimes) {
            if (time >= nowMillis) {
                // Integer division floors the gap, so 179999 ms ahead gives 2 and a time equal to
                // now gives 0.
                minutes.add(String.valueOf((time - nowMillis) / 60000));
            }
        }
        if (minutes.isEmpty()) {
            // When no time is at or after now, the not-running text is returned instead of a list.
            return context.getString(R.string.transit_bus_not_running);
        }
        String separator = context.getString(minutes.size() == 2
                ? R.string.transit_arrives_two_item_list_seperator : R.string.transit_arrives_list_seperator);
        StringBuilder list = new StringBuilder();
        for (String item : minutes) {
            // The separator goes only between items, because the builder is still empty before the
            // first one.
            list.append(list.length() == 0 ? "" : separator).append(item);
        }
        return context.getString(R.string.transit_arrives_format, list);
    }
}
