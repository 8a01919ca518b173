/*
 * Drives AudioRecorderManager directly, with the Microphone source feeding a constant level in
 * real time, then reads back the WAV's data chunk as 16-bit samples. One test shows that audio
 * captured while paused never reaches the file. The other covers the last-seconds extract,
 * stopping twice, and refusing to start without the microphone permission.
 */
package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.util.AudioChunker
import com.example.util.AudioRecorderManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The recorder's rules: what a pause leaves out, the last-seconds extract, stopping and refusing. */
@RunWith(AndroidJUnit4::class)
class AudioRecorderRulesTest {
    private val recorder = AudioRecorderManager(appContext)
    /**
     * Only the data chunk located by readWavInfo is read, so header bytes never count; at 16 kHz
     * one second is 16,000 samples.
     */
    private fun samples(file: File): List<Short> {
        val bytes = file.readBytes()
        val info = AudioChunker.readWavInfo(bytes)!!
        val buffer = ByteBuffer.wrap(bytes, info.dataOffset, info.dataSize).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return List(buffer.remaining()) { buffer.get() }
    }

    @Test
    fun pausedStretchIsLeftOutOfTheFile() {
        Microphone.plugIn()
        val file = File(appContext.filesDir, "rec.wav")
        assertTrue(recorder.startRecording(file, "جلسه"))
        Thread.sleep(1100)
        recorder.pauseRecording()
        Thread.sleep(200)
        // The 7000 level is set and cleared 200 ms inside the pause, so buffers in flight at the
        // pause or resume edge still hold 3000.
        Microphone.level = 7000
        Thread.sleep(1000)
        Microphone.level = 3000
        Thread.sleep(200)
        recorder.resumeRecording()
        Thread.sleep(1100)
        val seconds = recorder.stopRecording()
        val recorded = samples(file)
        assertEquals(recorded.size / 16_000L, seconds)
        // About 2.2 s are recorded, roughly 35,200 samples; keeping the paused second would add
        // 16,000 and push the count past 42,000.
        assertTrue(recorded.size.toString(), recorded.size in 28_000..42_000)
        assertFalse(7000.toShort() in recorded)
    }

    @Test
    fun extractLastSecondsAndStopping() {
        Microphone.plugIn()
        assertEquals(0L, recorder.stopRecording())
        assertTrue(recorder.startRecording(File(appContext.filesDir, "rec.wav"), "جلسه"))
        Thread.sleep(2000)
        assertEquals(16_000, samples(recorder.extractLastSecondsWav(1, File(appContext.cacheDir, "one.wav"))).size)
        val all = samples(recorder.extractLastSecondsWav(12, File(appContext.cacheDir, "all.wav"))).size
        assertTrue(all.toString(), all in 16_001..40_000)
        recorder.stopRecording()
        assertEquals(0L, recorder.stopRecording())

        shadowOf(appContext as android.app.Application).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        assertFalse(recorder.startRecording(File(appContext.filesDir, "no.wav"), "جلسه"))
    }
}
