/*
 * Holds the string constants that name each playback state, each prefixed with PlaybackStatus_.
 */
package com.nordarex.rnradiostream

object PlaybackStatus {
    const val PLAYING = "PlaybackStatus_PLAYING"
    const val ERROR = "PlaybackStatus_ERROR"
    const val IDLE = "PlaybackStatus_IDLE"
    const val PAUSED = "PlaybackStatus_PAUSED"
    const val STOPPED = "PlaybackStatus_STOPPED"
    const val LOADING = "PlaybackStatus_LOADING"
}
