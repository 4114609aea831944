package tech.briterix;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Holds the best fix in static fields shared by every instance. Only gotLocate is per instance, so
 * a new listener reports false until it accepts a fix itself.
 */
public class ToolsLocation implements LocationListener{

    private static final String TAG = "Tools";
    /**
     * 120000 ms, which matches the millisecond units of Location.getTime().
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    public static double lon;
    public static double lat;
    public boolean gotLocate = false;

    /**
     * Null until the first reading arrives. The first reading is always accepted.
     */
    static Location currentBestLocation;

    @Override
    public void onLocationChanged(Location location) {
        // lat and lon change only when a reading is accepted, so they always mirror
        // currentBestLocation.
        if (isBetterLocation(location)){
            currentBestLocation = location;
            lon = currentBestLocation.getLongitude();
            lat = currentBestLocation.getLatitude();
            gotLocate = true;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Determines whether a new Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      */
    protected boolean isBetterLocation(Location location) {

        boolean isBetterLocation = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
            Log.i(TAG, "First location: Lat: " + location.getLatitude() + " Lon: " + location.getLongitude() + ".");
        }

        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // For example, a fix 150000 ms after the current one is accepted whatever its
            // accuracy. One 150000 ms before it is rejected.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved

            if (isSignificantlyNewer) {
                isBetterLocation = true;
            }

            // If the new location is more than two minutes older, it must be worse

            else if (isSignificantlyOlder) {
                isBetterLocation = false;
            }

            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The int cast truncates toward zero. A fix up to 0.99 m worse or better gives 0,
                // so it counts as neither less nor more accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                isBetterLocation = isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
            }
        }

        return isBetterLocation;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same. A null and a non-null provider do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
