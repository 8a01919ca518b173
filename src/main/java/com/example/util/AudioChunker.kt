package com.example.util

import java.io.File

object AudioChunker {
    fun splitAudioFile(file: File, dir: File): List<File> = TODO("pending issue")
}
