// Stands in for Firebase's FirebaseApp (com.google.firebase): the served firebase-common is built on AndroidX
// (androidx.collection, androidx.core, firebase-components) and doesn't load on the support library. Keeps the
// one default app, bound to the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context application = context.getApplicationContext();
            defaultApp = new FirebaseApp(application != null ? application : context);
        }
        return defaultApp;
    }
}
