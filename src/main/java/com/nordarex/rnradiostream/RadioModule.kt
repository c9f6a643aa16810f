/*
 * Exposes radio playback to JavaScript as the RadioStreamManager module and forwards each call to
 * the shared RadioManager. setupRadio must run first to bind the service. play, stop and isPlaying
 * only act once that binding has connected. The module unbinds when the host is destroyed.
 */
package com.nordarex.rnradiostream

import android.util.Log

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RadioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    internal var radioManager: RadioManager

    init {
        reactContext.addLifecycleEventListener(this)
        // Instantiate the RadioManager
        radioManager = RadioManager.with(reactContext)

        Log.i("Radio", "Init")
    }

    @ReactMethod
    fun play(radioUrl: String) {
        Log.i("Radio", "Play")
        // Reads the service state, which is only available once setupRadio has connected the
        // service.
        try {
            Log.i("Radio", "Status" + radioManager.isPlaying)
        } catch (e: Exception) {
            Log.i("Radio", "Status unavailable")
        }
        radioManager.play(radioUrl)
    }

    @ReactMethod
    fun isPlaying(successCallback: Callback) {
        try {
            // isPlaying throws when no service has connected, so the callback then receives false
            // instead of the error reaching JavaScript.
            successCallback.invoke(radioManager.isPlaying)
        } catch (e: Exception) {
            successCallback.invoke(false)
        }

    }

    @ReactMethod
    fun stop() {
        Log.i("Radio", "Stop")

        // Pause the audio stream
        radioManager.pause()
    }

    @ReactMethod
    fun setupRadio(radioTitle: String, radioArtist: String) {
        Log.i("Radio", "Setup")

        // Bind the Service with the RadioManager
        radioManager.bind(R.mipmap.ic_launcher, radioTitle, radioArtist)
    }

    override fun onHostResume() {
        Log.i("Radio", "onResume")
    }

    override fun onHostPause() {
        Log.i("Radio", "onPause")
    }

    override fun onHostDestroy() {
        Log.i("Radio", "onDestroy")

        // Unbinds the service if it is bound
        radioManager.unbind()
    }

    /**
     * JavaScript looks up this module by this name, so changing it breaks those lookups.
     */
    override fun getName(): String {
        return "RadioStreamManager"
    }
}
