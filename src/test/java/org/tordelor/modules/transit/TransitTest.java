/*
 * Exercises the transit module: the route list, the schedule slider, the map-and-list screen with
 * its markers and camera, stop details, the live vehicle refresh and TimedLoop. openRoute and
 * openMap chain from the launcher through next() and nextController(), which wait for and build
 * whatever activity the previous one started; openRoute records the chosen RouteItem in sRoute for
 * later assertions. Tests that need other data write a changed transit.json into a temporary
 * folder and start a second StubServer on it. They point BASE_URL_PROPERTY at that server and
 * restore the main server's URL in finally. Vehicle markers are told apart from stop markers by
 * having no title.
 */
package org.tordelor.modules.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.tordelor.R;
import org.tordelor.modules.home.HomeActivity;
import org.tordelor.site.TordelorSite;
import org.tordelor.stubs.AppRun;
import org.tordelor.stubs.StubServer;

/**
 * Fixes the density, so pixel sizes such as the vehicle icon width are the same on every run.
 */
@Config(qualifiers = "xhdpi")
public class TransitTest extends AppRun {

    /** The route last opened by openRoute. */
    public static RouteItem sRoute;

    /**
     * Waits until something has been started, so it works when the start follows a background
     * fetch; the class comes from the intent, so a caller's wrong T only fails at the cast where
     * the caller uses the result.
     */
    public static <T extends Activity> ActivityController<T> nextController(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The next screen that the activity started, built and shown. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // The explicit type argument passes T on, since the call has no argument to infer it from.
        return TransitTest.<T>nextController(from).get();
    }

    /**
     * Searches depth first for the first ListView, checking root itself before its children, and
     * returns null if none is found; a root that is not a ViewGroup ends the loop at once.
     */
    static ListView listView(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From the launcher: Transit, then the route with this title; returns the screen it opens. */
    public static <T extends Activity> T openRoute(String title) throws Exception {
        HomeActivity home = launcher();
        tapModule(home, "Transit");
        TransitRoutesActivity routes = next(home);
        ListView list = listView(routes.getWindow().getDecorView());
        // Waits until the routes list has its adapter before reading items.
        waitFor(() -> list.getAdapter() != null);
        // Every item with a matching title is clicked and recorded, so titles are expected to be
        // unique; with no match nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (((RouteItem) list.getItemAtPosition(i)).getTitle().equals(title)) {
                sRoute = (RouteItem) list.getItemAtPosition(i);
                list.performItemClick(null, i, i);
            }
        }
        // The screen opened depends on the route: a schedule slider, or the unavailable screen
        // when the route has no schedule.
        return next(routes);
    }

    /** From the launcher to the map and list of the route's first direction. */
    public static <T extends Activity> ActivityController<T> openMap(String title) throws Exception {
        TransitScheduleSliderActivity schedule = openRoute(title);
        ListView stops = (ListView) schedule.getSliderAdapter().getSliderInterface(0).getView();
        // Slider page 0 is the first direction's stop list; clicking its first row opens the map
        // screen, whose controller is returned so tests can pause and resume it.
        stops.performItemClick(null, 0, 0);
        return nextController(schedule);
    }

    /**
     * Any activity other than TransitRouteMapListActivity fails the cast.
     */
    public static GoogleMap map(Activity activity) {
        return ((SupportMapFragment) ((TransitRouteMapListActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.map_mapview)).getMap();
    }

    /**
     * Stop markers carry the stop name as their title and vehicle markers have none, so a null
     * title picks out vehicles.
     */
    static List<Marker> vehicleMarkers(GoogleMap map) {
        List<Marker> vehicles = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle() == null) {
                vehicles.add(marker);
            }
        }
        return vehicles;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void routeScheduleMapListAndStops() throws Exception {
        TransitScheduleSliderActivity schedule = openRoute("Campus Loop");
        // Slider page 1 shows the second direction.
        ListView stops = (ListView) schedule.getSliderAdapter().getSliderInterface(1).getView();
        // Adapter position 0 is a header row, so stop rows start at 1 and position 4 is the fourth
        // stop.
        View header = stops.getAdapter().getView(0, null, stops);
        assertEquals("Campus Loop\nCounterclockwise", text(header, R.id.transitScheduleRouteDirectionTitle));
        assertEquals("Every 12 minutes, 7 am to 11 pm", text(header, R.id.transitScheduleRouteDirectionSubtitle));
        View gymRow = stops.getAdapter().getView(4, null, stops);
        assertEquals("Gym", text(gymRow, R.id.transitScheduleArrivalTimesTitle));
        // The Gym row shows three arrival times as child views.
        assertEquals(3, ((LinearLayout) gymRow.findViewById(R.id.transitScheduleArrivalTimesLL)).getChildCount());

        stops.performItemClick(null, 4, 4);
        TransitRouteMapListActivity mapList = next(schedule);
        GoogleMap map = map(mapList);
        // Index 1 matches slider page 1, opened above.
        RouteItem.Direction direction = sRoute.getDirections().get(1);
        assertEquals(0xFF2E7D32, map.getPolylines().get(0).getColor());
        CameraUpdate camera = map.getCamera();
        // The camera fits the route's bounds, checked here by one corner coordinate on each side.
        assertEquals(40.004, camera.bounds.northeast.latitude, 1e-9);
        assertEquals(-75.0, camera.bounds.southwest.longitude, 1e-9);
        // Vehicles arrive after the stops, from a separate fetch, so the test waits for them.
        waitFor(() -> vehicleMarkers(map).size() == 1);
        assertEquals(64, vehicleMarkers(map).get(0).getIcon().bitmap.getWidth());
        // The first four markers are the stops in order; an upcoming stop uses the next-stop pin
        // and the others have no icon, mapped to -1 for the comparison.
        for (int i = 0; i < 4; i++) {
            StopItem stop = direction.mStopList.get(i);
            Marker marker = map.getMarkers().get(i);
            assertEquals(stop.getName(), marker.getTitle());
            assertTrue(marker.getSnippet().startsWith("Arrives in "));
            assertEquals(stop.getUpcomingStatus() ? R.drawable.module_transit_map_pin_shuttle_stop_complete_next : -1,
                    marker.getIcon() == null ? -1 : marker.getIcon().resourceId);
        }

        View mapContainer = mapList.findViewById(R.id.map_mapContainer);
        mapList.getWindow().getDecorView().findViewById(R.id.titleBarSwitchLabel2).performClick();
        // The second title-bar label switches to the list and hides the map container.
        assertEquals(View.GONE, mapContainer.getVisibility());
        ListView list = mapList.findViewById(R.id.map_listview);
        // Four rows, one for each stop, with no header.
        assertEquals(4, list.getCount());
        TextView subtitle = list.getAdapter().getView(1, null, list).findViewById(R.id.simpleRowSubtitle);
        assertTrue(subtitle.getText().toString().startsWith("Arrives in "));
        list.performItemClick(null, 1, 1);
        TransitStopActivity stop = next(mapList);
        assertEquals("Dorms", text(stop.getWindow().getDecorView(), R.id.transitStopDetailTitle));
        assertTrue(text(stop.getWindow().getDecorView(), R.id.transitStopDetailContent).startsWith("Arrives in "));

        mapList.getWindow().getDecorView().findViewById(R.id.titleBarSwitchLabel1).performClick();
        assertEquals(View.VISIBLE, mapContainer.getVisibility());
        // Marker 2 is the third stop; its info window opens that stop's detail.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
        TransitStopActivity labs = next(mapList);
        assertEquals("Science Labs", text(labs.getWindow().getDecorView(), R.id.transitStopDetailTitle));
    }

    @Test
    public void liveRefreshWhileResumed() throws Exception {
        ActivityController<TransitRouteMapListActivity> controller = openMap("Campus Loop");
        TransitRouteMapListActivity mapList = controller.get();
        GoogleMap map = map(mapList);
        ListView list = mapList.findViewById(R.id.map_listview);
        // Two vehicles once the first fetch lands.
        waitFor(() -> vehicleMarkers(map).size() == 2);
        int[] changes = new int[1];
        // Counts adapter notifications, each one a refresh of the list.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        List<Marker> vehicles = vehicleMarkers(map);
        // Twenty seconds of main-looper time let at least one timed refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(changes[0] > 0);
        // The refresh replaces the vehicle markers with new objects rather than moving the old
        // ones.
        waitFor(() -> vehicleMarkers(map).size() == 2 && !map.getMarkers().contains(vehicles.get(0)));

        controller.pause();
        changes[0] = 0;
        List<Marker> paused = vehicleMarkers(map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The real-time sleep gives any background fetch time to finish before the looper is idled
        // again, so a late result would be caught.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
        // While paused there are no list changes and the vehicle markers are the very same
        // objects.
        assertEquals(paused, vehicleMarkers(map));

        // A server whose Campus Loop has no directions: the next refresh finds none.
        File data = Files.createTempDirectory("transit").toFile();
        JSONObject transit = sServer.data("transit.json");
        transit.getJSONArray("routes").getJSONObject(0).put("directions", new JSONArray());
        Files.write(new File(data, "transit.json").toPath(), transit.toString().getBytes("UTF-8"));
        StubServer other = StubServer.start(data);
        // New requests go to the other server until finally restores the main one.
        System.setProperty(TordelorSite.BASE_URL_PROPERTY, other.getBaseUrl());
        try {
            controller.resume();
            Activity unavailable = next(mapList);
            assertTrue(unavailable instanceof TransitRouteScheduleUnavailableActivity);
            // Resuming refreshes at once, finds no directions, opens the unavailable screen and
            // finishes the map screen.
            assertTrue(mapList.isFinishing());
        } finally {
            System.setProperty(TordelorSite.BASE_URL_PROPERTY, sServer.getBaseUrl());
            other.stop();
        }
    }

    @Test
    public void scheduleUnavailable() throws Exception {
        // Night Owl has no schedule now, so openRoute lands on the unavailable screen.
        TransitRouteScheduleUnavailableActivity screen = openRoute("Night Owl");
        View root = screen.getWindow().getDecorView();
        assertEquals("Night Owl", text(root, R.id.transitScheduleRouteDirectionTitle));
        // The subtitle puts the route's description and its status on two lines.
        assertEquals("Fridays and Saturdays after midnight\nNot running now",
                text(root, R.id.transitScheduleRouteDirectionSubtitle));

        Intent stale = new Intent(screen, TransitRouteScheduleUnavailableActivity.class)
                .putExtra(TordelorSite.EXTRA_MODULE_TAG, "transit").putExtra("route_cache_id", 9999L);
        // A route_cache_id that names no cached route makes the screen finish right after setup.
        assertTrue(Robolectric.buildActivity(TransitRouteScheduleUnavailableActivity.class, stale).setup().get()
                .isFinishing());
    }

    /** Rules: the camera takes the bounds (above), else the first vehicle, else the fallback; nothing to map shows the list only. */
    @Test
    public void cameraChoice() throws Exception {
        // The bounds case is checked in routeScheduleMapListAndStops; for Harbor Tram the camera
        // centres on the first vehicle at zoom 16.
        TransitRouteMapListActivity tram = TransitTest.<TransitRouteMapListActivity>openMap("Harbor Tram").get();
        GoogleMap map = map(tram);
        // The tram moves on between the camera move and this look, by less than 0.001 degrees.
        RouteItem.Vehicle vehicle = sRoute.getDirections().get(0).getVehicles().get(0);
        assertEquals(vehicle.getLocation().latitude, map.getCamera().target.latitude, 1e-3);
        assertEquals(vehicle.getLocation().longitude, map.getCamera().target.longitude, 1e-3);
        assertEquals(16f, map.getCamera().zoom, 0);
        sRoute.getDirections().get(0).getVehicles().clear();
        tram.getWindow().getDecorView().findViewById(R.id.secondaryTitleBarPlainTitle).performClick();
        assertTrue(map.isCameraAnimated());
        // With the vehicles cleared, a tap on the plain title recentres the camera, animated, on
        // the fallback at zoom 2.
        assertEquals(2f, map.getCamera().zoom, 0);

        TransitRouteMapListActivity ferry = TransitTest.<TransitRouteMapListActivity>openMap("Island Ferry").get();
        assertEquals(View.GONE, ferry.findViewById(R.id.map_mapContainer).getVisibility());
        assertEquals("Route information is not available.", text(ferry.getWindow().getDecorView(), R.id.map_listviewEmptyTV));
        // Island Ferry has nothing to map: the map container is gone, the empty text shows and the
        // camera was never moved.
        assertNull(map(ferry).getCamera());
    }

    /** Rule: stop markers line up with the stops; a vehicle's info window opens nothing. */
    @Test
    public void stopMarkersAlignWithStops() throws Exception {
        TransitRouteMapListActivity mapList = TransitTest.<TransitRouteMapListActivity>openMap("Campus Loop").get();
        GoogleMap map = map(mapList);
        waitFor(() -> vehicleMarkers(map).size() == 2);
        // Iterating a copy keeps the loop over the markers present at the start.
        for (Marker marker : new ArrayList<Marker>(map.getMarkers())) {
            map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
            Intent started = shadowOf(mapList).getNextStartedActivity();
            if (marker.getTitle() == null) {
                // A vehicle marker starts nothing; a stop marker opens detail for the stop named
                // by its title.
                assertNull(started);
            } else {
                TransitStopActivity stop = Robolectric.buildActivity(TransitStopActivity.class, started).setup().get();
                assertEquals(marker.getTitle(), text(stop.getWindow().getDecorView(), R.id.transitStopDetailTitle));
            }
        }
    }

    /** Rule: a vehicle whose icon can't be had is left off the map; the others still show. */
    @Test
    public void vehicleWithoutIconIsLeftOff() throws Exception {
        File data = Files.createTempDirectory("transit").toFile();
        // Every served file is linked into the temporary folder, so the other server has the same
        // files, icons included.
        for (File file : sServer.file("").getParentFile().listFiles()) {
            Files.createSymbolicLink(new File(data, file.getName()).toPath(), file.toPath());
        }
        JSONObject transit = sServer.data("transit.json");
        // The first vehicle of the first direction now names an icon file that does not exist.
        transit.getJSONArray("routes").getJSONObject(0).getJSONArray("directions").getJSONObject(0)
                .getJSONArray("vehicles").getJSONObject(0).put("icon", "missing.png");
        // The link is deleted first, so the write makes a new file instead of writing through the
        // link into the main server's data.
        new File(data, "transit.json").delete();
        Files.write(new File(data, "transit.json").toPath(), transit.toString().getBytes("UTF-8"));
        StubServer other = StubServer.start(data);
        System.setProperty(TordelorSite.BASE_URL_PROPERTY, other.getBaseUrl());
        try {
            GoogleMap map = map(TransitTest.<TransitRouteMapListActivity>openMap("Campus Loop").get());
            // Only the other vehicle gets a marker.
            waitFor(() -> vehicleMarkers(map).size() == 1);
        } finally {
            System.setProperty(TordelorSite.BASE_URL_PROPERTY, sServer.getBaseUrl());
            other.stop();
        }
    }

    /** Rules: a loop runs at once on resume, then an interval after each finished pass, never while paused. */
    @Test
    public void loopsPauseAndResume() {
        int[] passes = new int[1];
        boolean[] finish = {true};
        // Built with 5; the counts below show a five-second interval between passes.
        TimedLoop loop = new TimedLoop(5) {
            protected void execute() {
                passes[0]++;
                // A pass that calls continueLoop schedules the next one, and a pass that doesn't
                // leaves the loop waiting.
                if (finish[0]) {
                    continueLoop();
                }
            }
        };
        loop.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // resume runs a pass at once, so passes is 1.
        assertEquals(1, passes[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds at a five-second interval add two passes, giving 3.
        assertEquals(3, passes[0]);
        loop.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // While paused, sixty seconds add no pass.
        assertEquals(3, passes[0]);
        finish[0] = false;
        loop.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Resumed with finish off: one immediate pass gives 4, then none follow because that pass
        // never continues.
        assertEquals(4, passes[0]);
        loop.pause();
        loop.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A pause and resume while a pass is still unfinished adds no pass, so resume doesn't
        // start a second chain.
        assertEquals(4, passes[0]);
        loop.continueLoop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Calling continueLoop by hand ends that pass and schedules the next one an interval
        // later, giving 5.
        assertEquals(5, passes[0]);
    }
}
