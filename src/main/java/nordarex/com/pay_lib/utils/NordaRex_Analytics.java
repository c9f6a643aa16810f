/*
 * Sends screen views and events to Google Analytics and logs named events to Firebase Analytics.
 * Trackers are built lazily per TrackerName and cached in mTrackers. Each getTracker call stamps
 * the cached tracker again with the current customer ID, or "Guest", and with the last known
 * location before returning it. sendDataScreen and sendEvent do nothing when the library has no
 * analytics tracking ID, and they catch and print any exception raised while sending, so the
 * caller never sees it.
 */
package nordarex.com.pay_lib.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;

import java.util.HashMap;

public class NordaRex_Analytics {

    /**
     * These are keys passed to Tracker.set; getTracker sets keys 1, 4 and 5, along with the &uid
     * user-ID field.
     */
    private static final String ID_CONTA_4ALL = "1";
    private static final String ID_ESTABELECIMENTO = "2";
    private static final String ID_PRODUTO = "3";
    private static final String ID_LATITUDE = "4";
    private static final String ID_LONGITUDE = "5";

    private static final String ID_USER_DEFAULT = "&uid";


    private static NordaRex_Analytics analytics;

    private Context ctx;

    public NordaRex_Analytics(Context ctx) {
        this.ctx = ctx;
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private Tracker mTracker;

    /**
     * Synchronized, so concurrent callers cannot interleave updates to the tracker map or to the
     * shared mTracker field.
     */
    synchronized private Tracker getTracker(TrackerName
                                                    trackerId) {
        if (!mTrackers.containsKey(trackerId)) {


            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
            Tracker t;
            // APP_TRACKER is built from the library's tracking ID; any other name uses the XML
            // tracker configuration, but the enum has only APP_TRACKER.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(NordaRex_Lib4all.getInstance().getAnalyticsTrackingId());
            } else {
                t = analytics.newTracker(R.xml.nordarex_tracker_config_account);
            }

            mTrackers.put(trackerId, t);


        }

        mTracker = mTrackers.get(trackerId);

        // The ID stays "Guest" both when no user is logged in and when the persisted user has no
        // customerId.
        String customerId = "Guest";
        if (NordaRexPayment.isLogged()) {
            customerId = NordaRexPayment.getPersistedUser().optString("customerId", "Guest");
        }

        double longitude = 0.0;
        double lat = 0.0;

        JsonObject location = NordaRex_SystemUtils.getLocation();

        // With no known location, latitude and longitude are sent as "0.0".
        if (location != null) {
            longitude = location.get("longitude").getAsDouble();

            lat = location.get("latitude").getAsDouble();
        }

        // The same customer ID goes to the standard user-ID field and to key 1.
        mTracker.set(ID_USER_DEFAULT, customerId);
        mTracker.set(ID_CONTA_4ALL, customerId);
        mTracker.set(ID_LATITUDE, String.valueOf(lat));
        mTracker.set(ID_LONGITUDE, String.valueOf(longitude));


        return mTracker;
    }

    public void sendDataScreen(String label) {
        if (NordaRex_Lib4all.getInstance().getAnalyticsTrackingId() != null) {
            try {
                mTracker = getTracker(TrackerName.APP_TRACKER);
                mTracker.setScreenName(label);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendEvent(String category, String action, String label) {
        // Build and send an Event.
        if (NordaRex_Lib4all.getInstance().getAnalyticsTrackingId() != null) {
            try {
                mTracker = getTracker(TrackerName.APP_TRACKER);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            } catch (Exception e) {
                Log.d("ANALYTICS", "event não enviado");
                e.printStackTrace();
            }
        }
    }

    /**
     * Recebe o nome do evento e salva no firebase
     *
     * @param eventName Nome do evento
     */
    public void getFirebaseAnalytics(Context ctx, String eventName) {
        // Uses the Context passed in, not the ctx field, and logs the event with an empty
        // parameter bundle.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        firebaseAnalytics.logEvent(eventName, new Bundle());
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER

    }

}
