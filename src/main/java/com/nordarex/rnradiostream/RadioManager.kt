/*
 * Controls playback through a bound RadioService. with() hands out one shared instance, and bind()
 * asks Android to bind the service, passing notification extras. The connection callback stores
 * the delivered service in a companion field. play, pause and isPlaying act on that stored
 * service, so they only take effect once the connection has arrived.
 */
package com.nordarex.rnradiostream

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import org.greenrobot.eventbus.EventBus

class RadioManager private constructor(private val context: Context) {
    private var serviceBound: Boolean = false
    var isBound: Boolean = false

    /**
     * Throws when no service has connected yet, because of the non-null assertion.
     */
    val isPlaying: Boolean
        get() = service!!.isPlaying

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            RadioManager.service = (binder as RadioService.LocalBinder).service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }

    fun play(streamUrl: String) {
        service?.playOrPause(streamUrl)
    }

    fun pause() {
        service?.pause()
    }

    fun bind(icon: Int, strAppName: String, strLiveBroadcast: String) {
        val intent = Intent(context, RadioService::class.java)
        intent.putExtra("icon", icon)
        intent.putExtra("appName", strAppName)
        intent.putExtra("liveBroadcast", strLiveBroadcast)
        // Binding completes asynchronously, so on a first call service is usually still null and
        // nothing is posted; only a later bind posts the service status on the default EventBus.
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        if (service != null) {
            val bus = EventBus.getDefault()
            bus.post(service!!.status)
        }
    }

    fun unbind() {
        if (isBound) {
            context.unbindService(serviceConnection)
            isBound = false
        }
    }

    companion object {

        private var instance: RadioManager? = null
        var service: RadioService? = null
            private set
        private var appContext: Context? = null

        val context: Context
            get() = appContext!!

        fun with(context: Context): RadioManager {
            // Only the first call creates the instance, so it keeps the first context, while
            // appContext follows the latest call.
            if (instance == null) instance = RadioManager(context)
            appContext = context
            return instance as RadioManager
        }
    }
}
