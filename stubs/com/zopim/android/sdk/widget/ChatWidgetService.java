// Stands in for ChatWidgetService of the Zopim Chat SDK (not served): marks a chat left running in the background; the SDK's floating bubble is not drawn.
package com.zopim.android.sdk.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChatWidgetService extends Service {

    private static boolean enabled = true;

    /**
     * After this, leaving a running chat no longer keeps it in the background.
     */
    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
