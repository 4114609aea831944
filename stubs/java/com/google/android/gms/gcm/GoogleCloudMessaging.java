package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging, which no registry serves. The app only names this type.
 */
public class GoogleCloudMessaging {
}
