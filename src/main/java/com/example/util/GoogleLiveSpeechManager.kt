/*
 * Runs continuous Persian speech recognition on Android by creating a fresh SpeechRecognizer after
 * every result or error, and publishes the text through StateFlows. start posts a reset to the
 * main thread, and initAndStartRecognizer then builds and starts a recognizer. The listener's
 * onResults stores a confirmed sentence and schedules a restart, onPartialResults updates the
 * in-progress text, and onError picks a delay from the error code before restarting. pause, resume
 * and stop flip isActivelyListening and isPaused, which initAndStartRecognizer, scheduleRestart
 * and the delayed restart all check before acting. Confirmed text is kept twice: in
 * accumulatedSentences for the whole transcript, and in recentSpeechHistory, capped at 60
 * timestamped segments, for time-window queries.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.os.HandlerCompat
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GoogleLiveSpeechManager(private val context: Context) {

    companion object {
        private const val TAG = "GoogleSpeechManager"
        /**
         * Identity object used only as the Handler token of delayed restarts, so
         * removeCallbacksAndMessages can cancel those without touching other posted work.
         */
        private val RESTART_TOKEN = Any()
    }

    /**
     * One confirmed result, stamped with the wall-clock time onResults received it;
     * getLastSecondsSpeech filters on that time.
     */
    data class SpeechSegment(
        val text: String,
        val timestampMillis: Long
    )

    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * SpeechRecognizer must be used from the main thread, so creation, listening and destruction
     * are all posted or run here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True from start until stop; every restart path requires it together with isPaused being
     * false.
     */
    private var isActivelyListening = false
    private var isPaused = false

    // Accumulated full sentences and timestamped segments
    private val accumulatedSentences = mutableListOf<String>()
    /**
     * Copy-on-write, so the filter and takeLast in getLastSecondsSpeech iterate over a snapshot
     * while onResults appends and trims.
     */
    private val recentSpeechHistory = CopyOnWriteArrayList<SpeechSegment>()

    // Active temporary speech segment being spoken currently
    private val _currentPartial = MutableStateFlow("")
    val currentPartial: StateFlow<String> = _currentPartial.asStateFlow()

    // Full text combining confirmed sentences and the current partial
    private val _fullLiveText = MutableStateFlow("")
    val fullLiveText: StateFlow<String> = _fullLiveText.asStateFlow()

    private val _isRecognizing = MutableStateFlow(false)
    val isRecognizing: StateFlow<Boolean> = _isRecognizing.asStateFlow()

    fun isAvailable(): Boolean {
        return SpeechRecognizer.isRecognitionAvailable(context)
    }

    fun start() {
        mainHandler.post {
            try {
                // stop posts destruction of the old recognizer, which runs after this block has
                // already created a new one; the identity check in stop keeps that new one from
                // being nulled.
                stop()
                isActivelyListening = true
                isPaused = false
                accumulatedSentences.clear()
                recentSpeechHistory.clear()
                _currentPartial.value = ""
                _fullLiveText.value = ""
                _isRecognizing.value = true

                initAndStartRecognizer()
            } catch (e: Exception) {
                Log.e(TAG, "Error starting Google speech recognizer", e)
            }
        }
    }

    private fun initAndStartRecognizer() {
        // Guards the posted resume, the retry after a failed start and the delayed restarts alike.
        if (!isActivelyListening || isPaused) return
        try {
            // Destroy existing instance to avoid conflicts
            speechRecognizer?.destroy()
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            speechRecognizer?.setRecognitionListener(createListener())

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR") // Explicitly requesting Persian
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "fa-IR")
                // Combined with the fa-IR preference, results in other languages are not returned.
                putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to three hypotheses may arrive, but onResults and onPartialResults read only
                // the first.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
                
                // Allow 2 to 2.5 seconds of silence before cutting off.
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
                
                // Minimum length of speech input
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500L)
            }
            speechRecognizer?.startListening(intent)
            Log.d(TAG, "Google Live Persian Speech Recognizer listening started.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start listening", e)
            // A failed creation or start retries after one second, and it keeps retrying for as
            // long as listening is active and not paused.
            scheduleRestart(1000L)
        }
    }

    fun pause() {
        // Set before posting, so a callback that arrives before stopListening runs finds isPaused
        // already set and schedules no restart; the recognizer is not destroyed here, and resume
        // replaces it.
        isPaused = true
        mainHandler.post {
            try {
                speechRecognizer?.stopListening()
            } catch (e: Exception) {}
        }
    }

    fun resume() {
        // Does nothing unless start has run and pause was called since.
        if (isActivelyListening && isPaused) {
            isPaused = false
            mainHandler.post {
                initAndStartRecognizer()
            }
        }
    }

    fun stop(): String {
        // Cleared right away rather than in the posted block, so listener callbacks already queued
        // see listening as stopped and schedule nothing.
        isActivelyListening = false
        isPaused = false
        _isRecognizing.value = false

        // Only release the recognizer that existed when stop was requested
        val recognizer = speechRecognizer
        mainHandler.post {
            try {
                recognizer?.stopListening()
                recognizer?.destroy()
            } catch (e: Exception) {}
            // The field is nulled only if no newer recognizer replaced it before this ran.
            if (speechRecognizer === recognizer) {
                speechRecognizer = null
            }
        }

        // Built before the partial is cleared, so the returned text includes the unconfirmed last
        // phrase once.
        val finalResult = buildFullText()
        _currentPartial.value = ""
        _fullLiveText.value = finalResult
        return finalResult
    }

    fun getAccumulatedTranscript(): String {
        return buildFullText()
    }

    /**
     * Fetch speech spoken within the last [seconds] seconds, defaulting to 12 seconds.
     */
    fun getLastSecondsSpeech(seconds: Int = 12): String {
        // With seconds = 12 and a current time of 100000 ms, cutoff is 88000, and only segments
        // stamped at or after 88000 are kept.
        val cutoff = System.currentTimeMillis() - (seconds * 1000L)
        val recentSegments = recentSpeechHistory.filter { it.timestampMillis >= cutoff }
        
        val combined = buildString {
            recentSegments.forEach { segment ->
                if (isNotEmpty()) append(" ")
                append(segment.text.trim())
            }
            // Also append the current active partial segment text
            val active = _currentPartial.value.trim()
            if (active.isNotBlank()) {
                if (isNotEmpty()) append(" ")
                append(active)
            }
        }.trim()
        
        // Fall back to the last two segments
        if (combined.length < 5 && recentSpeechHistory.isNotEmpty()) {
            return recentSpeechHistory.takeLast(2).joinToString(" ") { it.text.trim() }
        }
        return combined
    }

    /**
     * Joins non-blank sentences and the current partial with single spaces; sentences ["a", " b "]
     * and partial "c" give "a b c".
     */
    private fun buildFullText(): String {
        return buildString {
            accumulatedSentences.forEach { sentence ->
                if (sentence.isNotBlank()) {
                    if (isNotEmpty()) append(" ")
                    append(sentence.trim())
                }
            }
            val active = _currentPartial.value.trim()
            if (active.isNotBlank()) {
                if (isNotEmpty()) append(" ")
                append(active)
            }
        }.trim()
    }

    private fun scheduleRestart(delayMs: Long = 300L) {
        if (!isActivelyListening || isPaused) return
        // Only restarts carry RESTART_TOKEN, so this drops the pending restart and no posted
        // start, pause or stop; at most one delayed restart is ever queued.
        mainHandler.removeCallbacksAndMessages(RESTART_TOKEN) // Avoid overlapping restart callbacks
        // The token lets the next scheduleRestart call replace this pending restart instead of
        // queuing a second one.
        HandlerCompat.postDelayed(mainHandler, {
            // Checked again when the restart runs, because pause or stop may have come during the
            // delay.
            if (isActivelyListening && !isPaused) {
                initAndStartRecognizer()
            }
        }, RESTART_TOKEN, delayMs)
    }

    private fun createListener(): RecognitionListener {
        return object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                Log.d(TAG, "onReadyForSpeech")
            }

            override fun onBeginningOfSpeech() {
                Log.d(TAG, "onBeginningOfSpeech")
            }

            override fun onRmsChanged(rmsdB: Float) {}

            override fun onBufferReceived(buffer: ByteArray?) {}

            override fun onEndOfSpeech() {
                Log.d(TAG, "onEndOfSpeech - waiting for onResults")
            }

            override fun onError(error: Int) {
                Log.w(TAG, "SpeechRecognizer onError: $error")
                // After pause or stop, errors caused by stopping or destroying the recognizer must
                // not start a new one.
                if (!isActivelyListening || isPaused) return

                // Network problems wait 1000 ms, a busy recognizer 600 ms, silence or no match 200
                // ms, and any other code 300 ms.
                val restartDelay = when (error) {
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> 1000L
                    SpeechRecognizer.ERROR_NETWORK -> 1000L
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> 200L
                    SpeechRecognizer.ERROR_NO_MATCH -> 200L // Just silent interval, restart immediately
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> 600L
                    else -> 300L
                }
                scheduleRestart(restartDelay)
            }

            override fun onResults(results: Bundle?) {
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // A null bundle or an empty list gives "", so nothing is stored, but the restart
                // below is still scheduled.
                val bestMatch = matches?.firstOrNull()?.trim() ?: ""

                if (bestMatch.isNotBlank()) {
                    accumulatedSentences.add(bestMatch)
                    val segment = SpeechSegment(bestMatch, System.currentTimeMillis())
                    recentSpeechHistory.add(segment)

                    // Keep history list size bounded to prevent excessive memory overhead
                    while (recentSpeechHistory.size > 60) {
                        recentSpeechHistory.removeAt(0)
                    }

                    // The partial is now part of accumulatedSentences, and clearing it keeps
                    // buildFullText from showing the same words twice.
                    _currentPartial.value = ""
                    _fullLiveText.value = buildFullText()
                    Log.d(TAG, "Confirmed Persian sentence: $bestMatch")
                }

                // Start listening again shortly to continue voice capture
                if (isActivelyListening && !isPaused) {
                    scheduleRestart(100L)
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val partial = matches?.firstOrNull()?.trim() ?: ""
                // Blank partials are ignored, so the previous partial stays visible until a new
                // one or a final result arrives.
                if (partial.isNotBlank()) {
                    _currentPartial.value = partial
                    _fullLiveText.value = buildFullText()
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
    }
}
