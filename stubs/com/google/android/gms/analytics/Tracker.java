// Stands in for Tracker of Google Analytics for Android (not served): keeps the fields set on it and writes each hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * A field sent with every later hit.
     */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /**
     * Sends the hit built by a HitBuilders builder, together with the fields set on the tracker.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        hit.put("&tid", trackingId);
        Log.i(TAG, hit.toString());
    }
}
