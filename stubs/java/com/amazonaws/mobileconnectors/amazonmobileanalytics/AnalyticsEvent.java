package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Amazon Mobile Analytics' event: a type with string attributes.
 */
public class AnalyticsEvent {

    final String eventType;
    final Map<String, String> attributes = new HashMap<String, String>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }
}
