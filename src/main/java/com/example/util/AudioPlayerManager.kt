/*
 * Wraps one MediaPlayer for one file path at a time and publishes playing, position and duration
 * as StateFlows. play builds and prepares a new player only when the path changes; otherwise it
 * resumes the existing one. pause keeps the player and path, while stop releases both, so the next
 * play starts fresh. A main-thread ticker refreshes the position every 500 ms and stops
 * rescheduling itself once playback is no longer running.
 */
package com.example.util

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Plays one lecture's audio file at a time and tells the screen whether it plays and where it is.
 */
class AudioPlayerManager(private val context: Context) {
    private var player: MediaPlayer? = null
    /**
     * Compared in play to choose between resuming and rebuilding; stop clears it, so even the same
     * path is rebuilt afterwards.
     */
    private var currentPath: String? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0)
    val positionMs: StateFlow<Int> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0)
    val durationMs: StateFlow<Int> = _durationMs.asStateFlow()

    /**
     * Reposts only while playing, so after a pause or completion one last run records the position
     * and the loop ends.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            _positionMs.value = p.currentPosition
            if (p.isPlaying) handler.postDelayed(this, 500)
        }
    }

    /** Starts the file, or resumes it where it was paused. */
    fun play(path: String) {
        if (currentPath != path) {
            // Releases the previous file's player before the new one is prepared.
            stop()
            player = MediaPlayer().apply {
                setDataSource(path)
                // prepare() is synchronous, so the duration read below comes from a ready player.
                prepare()
                // On completion, the position returns to 0 and the next play restarts from the
                // beginning.
                setOnCompletionListener {
                    _isPlaying.value = false
                    _positionMs.value = 0
                }
            }
            currentPath = path
            _durationMs.value = player?.duration ?: 0
        }
        player?.start()
        _isPlaying.value = true
        handler.post(ticker)
    }

    fun pause() {
        player?.takeIf { it.isPlaying }?.pause()
        _isPlaying.value = false
    }

    /** Ends playback and releases the player. */
    fun stop() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        currentPath = null
        _isPlaying.value = false
        _positionMs.value = 0
    }
}
