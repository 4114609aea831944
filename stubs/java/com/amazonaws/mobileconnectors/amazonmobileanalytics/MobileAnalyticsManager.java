package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

/**
 * Stand-in for Amazon Mobile Analytics, which no registry serves. One instance for the app; its
 * event client keeps the events it is given and sends nothing.
 */
public class MobileAnalyticsManager {

    private static MobileAnalyticsManager instance;

    private final EventClient eventClient = new EventClient();

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId) {
        if (instance == null) {
            instance = new MobileAnalyticsManager();
        }
        return instance;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
