package nordarex.com.pay_lib;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Handed to NordaRexPayment.setFirebaseAnalytics by the calling app; the library's screens log
 * their events through the FirebaseAnalytics of the context it holds.
 */
public class FireBaseAnalytics {

    private Context context;

    public FireBaseAnalytics(Context context) {
        this.context = context;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
