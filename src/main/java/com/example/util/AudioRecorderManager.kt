package com.example.util

import android.content.Context
import java.io.File

class AudioRecorderManager(private val context: Context) {
    fun startRecording(file: File, title: String): Boolean = TODO("pending issue")
    fun pauseRecording() {}
    fun resumeRecording() {}
    fun stopRecording(): Long = 0L
    fun extractLastSecondsWav(durationSecs: Int, outputFile: File): File = TODO("pending issue")
}
