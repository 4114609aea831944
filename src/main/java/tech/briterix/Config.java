package tech.briterix;

import java.util.UUID;

/**
 * App-wide settings. Each address can be changed with a system property; the defaults are the
 * local stand-ins that stubs/start.js runs.
 */
public class Config {

    /**
     * Made once per run of the app, so every screen sends the same device id.
     */
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    /** Name of the synced Cognito dataset that holds the user's data. */
    public static String getDb() {
        return "flylow";
    }

    /** The back end's JSON address. */
    public static String getJsonUrl() {
        return System.getProperty("flylow.jsonUrl", "http://localhost:8701/json");
    }

    public static String getCognitoUrl() {
        return System.getProperty("flylow.cognitoUrl", "http://localhost:8702/");
    }

    public static String getDynamoDbUrl() {
        return System.getProperty("flylow.dynamoDbUrl", "http://localhost:8703/");
    }

    public static String getDeviceId() {
        return DEVICE_ID;
    }
}
