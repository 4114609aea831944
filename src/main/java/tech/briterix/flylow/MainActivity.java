/*
 * Builds the Amazon clients, location manager, location listener and analytics instance into
 * static fields, then starts LoginActivity and closes.
 */
package tech.briterix.flylow;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import tech.briterix.ToolsLocation;

/**
 * Launcher. Sets up the clients and the location listener that every screen shares, then hands
 * over to LoginActivity.
 */
public class MainActivity extends ActionBarActivity {

    private static final String ANALYTICS_APP_ID = "flylow";

    /**
     * Set only in onCreate; later screens and tests read these statics, so they hold null until
     * this activity has run.
     */
    public static AmazonClientManager clientManager;
    public static LocationManager locationManager;
    public static ToolsLocation locationListener;
    public static MobileAnalyticsManager analyticsAmazon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientManager = new AmazonClientManager(getApplicationContext());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new ToolsLocation();
        analyticsAmazon = MobileAnalyticsManager.getOrCreateInstance(getApplicationContext(), ANALYTICS_APP_ID);

        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps this launcher off the back stack.
        finish();
    }
}
