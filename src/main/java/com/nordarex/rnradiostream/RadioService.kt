/*
 * Wraps a single MediaPlayer that prepares a stream asynchronously, together with a status string
 * from PlaybackStatus that playOrPause and the player callbacks move between states. The service
 * learns its notification icon and texts from the binding intent. Every status change goes through
 * setStatus except the final STOPPED in onDestroy. release() is the one place the player is
 * dropped, and it also clears prepared.
 */
package com.nordarex.rnradiostream

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import org.greenrobot.eventbus.EventBus

/**
 * Plays one stream at a time for the RadioManager that binds it. Each status change is posted on
 * the EventBus and shown in the ongoing notification.
 */
class RadioService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * A client bound in the same process casts the returned IBinder to this class and reads
     * service to call the methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: RadioService
            get() = this@RadioService
    }

    private val binder = LocalBinder()
    private var player: MediaPlayer? = null
    /**
     * True only from onPrepared until the next release, so a resume after a pause can start the
     * player at once.
     */
    private var prepared = false
    private var streamUrl: String? = null
    private var icon: Int = 0
    private var appName: String = ""
    private var liveBroadcast: String = ""

    var status: String = PlaybackStatus.IDLE
        private set

    val isPlaying: Boolean
        get() = status == PlaybackStatus.PLAYING

    /**
     * A missing string extra becomes empty, and a missing icon stays 0.
     */
    override fun onBind(intent: Intent): IBinder {
        icon = intent.getIntExtra("icon", 0)
        appName = intent.getStringExtra("appName") ?: ""
        liveBroadcast = intent.getStringExtra("liveBroadcast") ?: ""
        return binder
    }

    /** Starts the stream, or pauses it when that stream is the one playing. */
    fun playOrPause(url: String) {
        if (url == streamUrl && isPlaying) {
            pause()
        } else {
            play(url)
        }
    }

    private fun play(url: String) {
        val current = player
        // Resuming the same paused stream reuses its player. If the player is still preparing,
        // going back to LOADING lets onPrepared start it.
        if (url == streamUrl && current != null && status == PlaybackStatus.PAUSED) {
            if (prepared) {
                current.start()
                setStatus(PlaybackStatus.PLAYING)
            } else {
                setStatus(PlaybackStatus.LOADING)
            }
            return
        }
        // Every other case releases the old player and prepares a new one. This includes the same
        // URL while it is loading or after it has stopped.
        release()
        streamUrl = url
        setStatus(PlaybackStatus.LOADING)
        try {
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
            mediaPlayer.setOnPreparedListener(this)
            mediaPlayer.setOnErrorListener(this)
            mediaPlayer.setOnCompletionListener(this)
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // Reached if building the player or starting preparation throws; the half-built player
            // is dropped and the status becomes ERROR.
            release()
            setStatus(PlaybackStatus.ERROR)
        }
    }

    fun pause() {
        // With no player, or one still preparing, only the status changes to PAUSED.
        player?.let { if (it.isPlaying) it.pause() }
        setStatus(PlaybackStatus.PAUSED)
    }

    override fun onPrepared(mp: MediaPlayer) {
        prepared = true
        // A pause asked for while the stream was loading keeps it paused.
        if (status == PlaybackStatus.LOADING) {
            mp.start()
            setStatus(PlaybackStatus.PLAYING)
        }
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        release()
        setStatus(PlaybackStatus.ERROR)
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true
    }

    override fun onCompletion(mp: MediaPlayer) {
        setStatus(PlaybackStatus.STOPPED)
    }

    override fun onDestroy() {
        release()
        // Set directly, so no event is posted and no notification is shown just before the
        // notification is cancelled.
        status = PlaybackStatus.STOPPED
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
    }

    private fun setStatus(newStatus: String) {
        status = newStatus
        EventBus.getDefault().post(newStatus)
        showNotification()
    }

    private fun showNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_LOW))
        }
        // Ongoing only while playing or loading, so the notification can be dismissed once the
        // stream is paused, stopped or failed.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(appName)
                .setContentText(liveBroadcast)
                .setOngoing(isPlaying || status == PlaybackStatus.LOADING)
                .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "radio_stream"
        private const val NOTIFICATION_ID = 1
    }
}
