package com.example.util

import android.content.Context

class AudioPlayerManager(private val context: Context) {
    fun stop() {}
}
