/*
 * Checks AudioChunker's splitting on WAV files written for the test, and the two text filters on
 * CloudflareAiService that decide whether transcription output is kept.
 */
package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.ai.CloudflareAiService
import com.example.util.AudioChunker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the transcription pipeline rests on: chunking and the Whisper output filters. */
@RunWith(AndroidJUnit4::class)
class AiRulesTest {
    /**
     * A getter, so the File is built from appContext each time it is used.
     */
    private val dir get() = File(appContext.cacheDir, "chunks")

    @Test
    fun audioChunkerSplitsLongWavIntoValidChunks() {
        // At 32,000 bytes per second, 70 seconds is 2,240,000 bytes; 30-second chunks of 960,000
        // leave 320,000 for the third chunk.
        val long = writeToneWav(File(appContext.filesDir, "long.wav"), 70.0)
        val chunks = AudioChunker.splitAudioFile(long, dir)
        assertEquals(3, chunks.size)
        val infos = chunks.map { AudioChunker.readWavInfo(it.readBytes())!! }
        assertEquals(listOf(960_000, 960_000, 320_000), infos.map { it.dataSize })
        // Each chunk gets its own 44-byte header, and the sample bytes summed over all chunks must
        // equal the original's.
        assertTrue(infos.all { it.sampleRate == 16000 && it.dataOffset == 44 })
        assertEquals(long.length() - 44, chunks.sumOf { it.length() - 44 })

        // Five seconds fits in one chunk, and bytes that are not RIFF come back unchanged; each
        // returns as the only list element.
        val short = writeToneWav(File(appContext.filesDir, "short.wav"), 5.0)
        assertEquals(listOf(short), AudioChunker.splitAudioFile(short, dir))
        val notWav = File(appContext.filesDir, "a.m4a").apply { writeBytes(ByteArray(100_000) { 7 }) }
        assertEquals(listOf(notWav), AudioChunker.splitAudioFile(notWav, dir))
    }

    @Test
    fun whisperOutputFilters() {
        val service = CloudflareAiService(appContext)
        listOf("[Music]", "(موسیقی)", "سکوت", ".", "پخش موسیقی").forEach { assertTrue(it, service.isMusicOrSilence(it)) }
        assertFalse(service.isMusicOrSilence("امروز درباره شبکه‌های عصبی کانولوشنی صحبت می‌کنیم"))
        // Includes one word repeated ten times.
        listOf("Thank you for watching", "زیرنویس", "بله بله بله بله بله بله بله بله بله بله").forEach {
            assertTrue(it, service.isHallucination(it))
        }
        // A lecture-like sentence must not be flagged.
        assertFalse(service.isHallucination("فرمول خروجی لایه کانولوشن را در آزمون می‌پرسم"))
    }
}
