/*
 * Sets up the React Native host for the app, registering the core package and RadioPackage so the
 * radio module can be reached from JavaScript, and prepares native library loading when the
 * application starts.
 */
package com.nordarex.rnradiostream

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

import java.util.Arrays

class MainApplication : Application(), ReactApplication {

    private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this@MainApplication) {

        override fun getPackages(): List<ReactPackage>  {
            return Arrays.asList<ReactPackage>(MainReactPackage(), RadioPackage())
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }

        override fun getUseDeveloperSupport(): Boolean {
            return false
        }
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // Initializes the native library loader, which must happen before React Native loads any
        // of its native libraries.
        SoLoader.init(/* context = */ this, /* native exopackage */ false)
    }
}
