/*
 * Static helpers for the route-schedule header view: inflate it, fill its title and subtitle from
 * a Direction, and find the container that holds segment views.
 */
package org.tordelor.modules.transit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.tordelor.Module;
import org.tordelor.R;

public class TransitScheduleHeader {
    public static View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller must attach the returned view itself.
        return inflater.inflate(R.layout.module_transit_schedule_stops_header, null);
    }
    
    public static void populateScheduleHeader(View header, RouteItem.Direction direction, int directionCount,
            Context context, Module module) {
        TextView title = (TextView) header.findViewById(R.id.transitScheduleRouteDirectionTitle);
        TextView subtitle = (TextView) header.findViewById(R.id.transitScheduleRouteDirectionSubtitle);
        
        String titleText;
        // The direction name goes on a second title line only when the route has more than one
        // direction and the name is non-null; for example, a route titled Red Line with two
        // directions, Inbound among them, gives "Red Line\nInbound".
        if (directionCount > 1 && direction.getName() != null) {
            titleText = direction.getRoute().getTitle() + "\n" + direction.getName();
        } else {
            titleText = direction.getRoute().getTitle();
        }
        
        // trim - the \n throws everything off
        title.setText(titleText.trim());
        // The subtitle always shows the route's complete summary, whatever the direction count.
        subtitle.setText(direction.getRoute().getCompleteSummary(context, module));
    }  
    
    /**
     * Finds the segments header, and allows you to add segments to it
     * @return header LinearLayout of segments 
     */
    public static LinearLayout findSegmentsHeader(View header) {
        // Cast straight to LinearLayout; returns null if the header has no view with that id.
        return (LinearLayout) header.findViewById(R.id.transitScheduleHeaderLL);
    }
}
