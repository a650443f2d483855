/*
 * Checks that showDeviceLocation on the transit map list moves the camera only when the location
 * manager has a last known fix; otherwise it leaves the camera alone and shows a toast.
 */
package org.tordelor.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.tordelor.modules.transit.TransitTest;
import org.tordelor.stubs.AppRun;

public class MapBaseActivityTest extends AppRun {

    @Test
    public void showDeviceLocation() throws Exception {
        // Opens the map list of the "Island Ferry" route through TransitTest's helper.
        MapBaseActivity mapList = TransitTest.<MapBaseActivity>openMap("Island Ferry").get();
        GoogleMap map = TransitTest.map(mapList);
        // A device refuses the location calls to an app whose manifest does not ask for them.
        assertTrue(Arrays.asList(mapList.getPackageManager().getPackageInfo(mapList.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // No fix is known yet, so the camera stays unset and the failure toast appears.
        mapList.showDeviceLocation();
        assertNull(map.getCamera());
        assertEquals("Your location could not be found.", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.002);
        fix.setLongitude(-74.997);
        // Gives the network provider a last known fix; the next call centres on it.
        shadowOf((LocationManager) mapList.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        mapList.showDeviceLocation();
        assertEquals(40.002, map.getCamera().target.latitude, 1e-9);
        assertEquals(-74.997, map.getCamera().target.longitude, 1e-9);
        // The activity zooms to level 16 on the fix.
        assertEquals(16f, map.getCamera().zoom, 0);
    }
}
