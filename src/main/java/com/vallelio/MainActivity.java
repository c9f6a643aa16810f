package com.vallelio;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    private static MainActivity activity;

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "Vallelio";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept before super so native modules called while React starts already find it.
        activity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    /**
     * The activity the app is running in, which the payment library starts its screens from.
     */
    public static Activity getActivity() {
        return activity;
    }
}
