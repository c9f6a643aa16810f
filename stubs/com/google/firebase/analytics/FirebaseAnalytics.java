// Stands in for FirebaseAnalytics of the Firebase Analytics SDK (not served): events are written to the log instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final String appPackage;

    private FirebaseAnalytics(Context context) {
        this.appPackage = context.getApplicationContext() != null
                ? context.getApplicationContext().getPackageName() : context.getPackageName();
    }

    /**
     * One instance per process, as the SDK gives.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    /**
     * Logs the event name and its parameters (params may be null).
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(appPackage).append(" event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
