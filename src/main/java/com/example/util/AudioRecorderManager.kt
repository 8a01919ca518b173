/*
 * Captures microphone audio on its own thread as 16 kHz mono 16-bit PCM and writes it straight
 * into a WAV file. The header is written with a data size of 0 at start and rewritten with the
 * real size at stop. The reader thread drops samples while paused, so the file, the elapsed count
 * and the in-memory ring all skip paused stretches. The ring holds the latest 30 seconds under its
 * own lock, because the reader thread fills it while extractLastSecondsWav copies from it. Calls
 * go start, then any pause and resume, then stop; a second start fails until stop runs.
 */
package com.example.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into a WAV file. A paused stretch is left out
 * of the file; the last seconds heard are kept in memory for a question asked during class.
 */
class AudioRecorderManager(private val context: Context) {
    companion object {
        private const val TAG = "AudioRecorderManager"
        const val SAMPLE_RATE = 16000
        /**
         * Two bytes per mono 16-bit sample gives 16,000 × 2 = 32,000 bytes per second.
         */
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2
        private const val RECENT_SECONDS = 30
    }

    private val _state = MutableStateFlow(RecordingState.IDLE)
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    private val _elapsedSeconds = MutableStateFlow(0L)
    val elapsedSeconds: StateFlow<Long> = _elapsedSeconds.asStateFlow()

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    private var output: RandomAccessFile? = null
    /**
     * Volatile because the reader thread polls these flags while the caller's thread sets them.
     */
    @Volatile private var running = false
    @Volatile private var paused = false
    /**
     * The number of PCM bytes written after the header; both the elapsed seconds and the final
     * header size come from it.
     */
    private var dataBytes = 0L

    // The last RECENT_SECONDS of recorded audio, as a ring.
    private val recent = ByteArray(RECENT_SECONDS * BYTES_PER_SECOND)
    /**
     * recentEnd is where the next byte goes, and recentSize is how many bytes are valid, capped at
     * 30 × 32,000 = 960,000.
     */
    private var recentEnd = 0
    private var recentSize = 0

    /** False when the permission is missing, the recorder can't start or one is running. */
    fun startRecording(file: File, title: String): Boolean {
        if (running) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        // Each read covers at least a tenth of a second (3,200 bytes), or more if the device's
        // minimum buffer needs it.
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            BYTES_PER_SECOND / 10
        )
        return try {
            val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            // A recorder that failed to initialise is released here, and nothing has been written
            // yet.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                return false
            }
            file.parentFile?.mkdirs()
            // setLength(0) drops any earlier file content; the 44-byte header with size 0 holds
            // the place that stopRecording overwrites.
            output = RandomAccessFile(file, "rw").apply {
                setLength(0)
                write(AudioChunker.wavHeader(SAMPLE_RATE, 1, 16, 0))
            }
            // Taken under the ring's lock, so an extraction can never mix the previous recording
            // with the new one.
            synchronized(recent) { recentEnd = 0; recentSize = 0 }
            dataBytes = 0L
            _elapsedSeconds.value = 0L
            recorder.startRecording()
            audioRecord = recorder
            // running must be true before the thread starts, or readLoop's while test would end it
            // at once.
            running = true
            paused = false
            _state.value = RecordingState.RECORDING
            thread = Thread({ readLoop(recorder, bufferSize) }, "recorder").apply { start() }
            Log.d(TAG, "Recording \"$title\" into ${file.name}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Could not start recording", e)
            output?.close()
            output = null
            false
        }
    }

    private fun readLoop(recorder: AudioRecord, bufferSize: Int) {
        val buffer = ByteArray(bufferSize)
        while (running) {
            val read = recorder.read(buffer, 0, buffer.size)
            // Reads continue while paused so the recorder keeps draining, but those bytes are
            // dropped. The running check also skips a read that returned after stop began.
            if (read <= 0 || paused || !running) continue
            output?.write(buffer, 0, read)
            dataBytes += read
            keepRecent(buffer, read)
            // Counts whole seconds only: 70,000 bytes give 2.
            _elapsedSeconds.value = dataBytes / BYTES_PER_SECOND
        }
    }

    /**
     * Once the ring is full, each new byte overwrites the oldest one, wrapping at the end of the
     * array.
     */
    private fun keepRecent(buffer: ByteArray, length: Int) = synchronized(recent) {
        for (i in 0 until length) {
            recent[recentEnd] = buffer[i]
            recentEnd = (recentEnd + 1) % recent.size
        }
        recentSize = minOf(recent.size, recentSize + length)
    }

    fun pauseRecording() {
        // Only RECORDING can be paused and only PAUSED can be resumed; any other call does
        // nothing.
        if (_state.value != RecordingState.RECORDING) return
        paused = true
        _state.value = RecordingState.PAUSED
    }

    fun resumeRecording() {
        if (_state.value != RecordingState.PAUSED) return
        paused = false
        _state.value = RecordingState.RECORDING
    }

    /** Ends the recording, writes the WAV sizes and returns the recorded seconds (0 when idle). */
    fun stopRecording(): Long {
        if (!running) return 0L
        // Clearing running ends the loop, and join waits up to two seconds for the last write
        // before the file is closed.
        running = false
        thread?.join(2000)
        thread = null
        audioRecord?.run {
            try { stop() } catch (_: Exception) { }
            release()
        }
        audioRecord = null
        output?.run {
            // Rewrites the header in place with the final data size, so the RIFF and data lengths
            // match the samples written.
            seek(0)
            write(AudioChunker.wavHeader(SAMPLE_RATE, 1, 16, dataBytes.toInt()))
            close()
        }
        output = null
        _state.value = RecordingState.IDLE
        // Rounded down, like elapsedSeconds.
        return dataBytes / BYTES_PER_SECOND
    }

    /** Writes the last durationSecs heard (or all there is) as a WAV file and returns it. */
    fun extractLastSecondsWav(durationSecs: Int, outputFile: File): File {
        val pcm = synchronized(recent) {
            // With a full ring, recentEnd 100,000 and 10 seconds asked for, size is 320,000 and
            // start is (100,000 − 320,000 + 960,000) % 960,000 = 740,000. Bytes are copied oldest
            // first, wrapping past the array's end back to 0.
            val size = minOf(recentSize, durationSecs * BYTES_PER_SECOND)
            val start = (recentEnd - size + recent.size) % recent.size
            ByteArray(size) { recent[(start + it) % recent.size] }
        }
        outputFile.writeBytes(AudioChunker.wavHeader(SAMPLE_RATE, 1, 16, pcm.size) + pcm)
        return outputFile
    }
}
