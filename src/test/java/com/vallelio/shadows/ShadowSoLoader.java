package com.vallelio.shadows;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for SoLoader's setup of the app's native library folders, which the host doesn't have
 * (no nativeLibraryDir, no APK). With no sources set, SoLoader loads libraries through
 * System.loadLibrary, as it does outside Android.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
