/*
 * Feeds simulated fixes through the shared LocationManager and checks which ones ToolsLocation
 * keeps as its best location, reading the kept latitude back after each fix.
 */
package tech.briterix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import tech.briterix.flylow.AppTest;
import tech.briterix.flylow.FlyActivity;
import tech.briterix.flylow.MainActivity;

public class ToolsLocationTest extends AppTest {

    private static final long T = 1000000000L;
    private static final long MINUTE = 60 * 1000;

    private ShadowLocationManager locations;

    @Before
    public void openFlyScreen() {
        // Cleared so the first fix of each test has nothing to compete with.
        ToolsLocation.currentBestLocation = null;
        Intent intent = new Intent().putExtra("droneId", "1");
        Robolectric.buildActivity(FlyActivity.class, intent).setup();
        locations = shadowOf(MainActivity.locationManager);
    }

    private double fix(String provider, double lat, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        // The latitude doubles as the longitude so ToolsLocation.lon can be checked with the same
        // number.
        location.setLongitude(lat);
        location.setTime(time);
        location.setAccuracy(accuracy);
        locations.simulateLocation(location);
        // Delivers the simulated fix to the listeners before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ToolsLocation.lat;
    }

    @Test
    public void keepsTheBestFix() {
        String gps = LocationManager.GPS_PROVIDER;
        String network = LocationManager.NETWORK_PROVIDER;
        assertEquals("first fix", 1, fix(gps, 1, T, 50), 0);
        assertEquals("over two minutes newer, however inaccurate", 2, fix(network, 2, T + 3 * MINUTE, 5000), 0);
        assertEquals(2, ToolsLocation.lon, 0);
        // T + MINUTE - 1 is two minutes and one millisecond before the kept fix at T + 3 * MINUTE,
        // so it loses despite its accuracy of 10 against 5000.
        assertEquals("over two minutes older", 2, fix(gps, 3, T + MINUTE - 1, 10), 0);
        assertEquals("more accurate", 4, fix(gps, 4, T + 3 * MINUTE + 10, 100), 0);
        // Only 10 ms newer but 600 against the kept 100, and from the network rather than GPS, so
        // fix 4 stays.
        assertEquals("newer, much less accurate, other provider", 4, fix(network, 5, T + 3 * MINUTE + 20, 600), 0);
    }
}
