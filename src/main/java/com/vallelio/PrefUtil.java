package com.vallelio;

import android.content.Context;
import android.content.pm.PackageManager;

public class PrefUtil {

    /**
     * The app's version name, as the manifest declares it.
     */
    public static String retrieveAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
