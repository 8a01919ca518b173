package com.example.util

import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Splits a long PCM WAV recording into WAV files short enough for one Whisper request each.
 * Anything it can't read as PCM WAV, and any recording of one chunk or less, comes back alone.
 */
object AudioChunker {
    private const val TAG = "AudioChunker"
    const val CHUNK_SECONDS = 30

    /** The PCM format and where the samples lie in a WAV file. */
    data class WavInfo(val sampleRate: Int, val channels: Int, val bitsPerSample: Int, val dataOffset: Int, val dataSize: Int) {
        val bytesPerSecond get() = sampleRate * channels * bitsPerSample / 8
        val blockAlign get() = channels * bitsPerSample / 8
    }

    fun splitAudioFile(file: File, dir: File): List<File> {
        return try {
            val bytes = file.readBytes()
            val info = readWavInfo(bytes) ?: return listOf(file)
            val chunkBytes = CHUNK_SECONDS * info.bytesPerSecond / info.blockAlign * info.blockAlign
            if (info.dataSize <= chunkBytes) return listOf(file)
            dir.mkdirs()
            (0 until info.dataSize step chunkBytes).mapIndexed { index, start ->
                val size = minOf(chunkBytes, info.dataSize - start)
                File(dir, "chunk_${file.nameWithoutExtension}_$index.wav").apply {
                    outputStream().use { out ->
                        out.write(wavHeader(info.sampleRate, info.channels, info.bitsPerSample, size))
                        out.write(bytes, info.dataOffset + start, size)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not split ${file.name}, sending it whole: ${e.message}")
            listOf(file)
        }
    }

    /** Null unless the bytes are a RIFF/WAVE file with 16-bit PCM samples. */
    fun readWavInfo(bytes: ByteArray): WavInfo? {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        // The last "fmt " chunk before the samples, kept only when it is 16-bit PCM.
        var format: WavInfo? = null
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4)
            val size = buffer.getInt(pos + 4)
            if (id == "fmt ") {
                val isPcm16 = buffer.getShort(pos + 8).toInt() == 1 && buffer.getShort(pos + 22).toInt() == 16
                format = if (isPcm16) WavInfo(buffer.getInt(pos + 12), buffer.getShort(pos + 10).toInt(), 16, 0, 0) else null
            } else if (id == "data") {
                return format?.copy(dataOffset = pos + 8, dataSize = minOf(size, bytes.size - pos - 8))
            }
            pos += 8 + size + (size and 1)
        }
        return null
    }

    /** The 44-byte header of a PCM WAV file holding dataSize bytes of samples. */
    fun wavHeader(sampleRate: Int, channels: Int, bitsPerSample: Int, dataSize: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(sampleRate); putInt(sampleRate * channels * bitsPerSample / 8)
            putShort((channels * bitsPerSample / 8).toShort()); putShort(bitsPerSample.toShort())
            put("data".toByteArray()); putInt(dataSize)
        }.array()
}
