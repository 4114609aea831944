package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Amazon Mobile Analytics' event client: it keeps the recorded events in memory.
 */
public class EventClient {

    final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }
}
