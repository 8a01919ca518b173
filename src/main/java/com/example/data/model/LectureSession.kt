/*
 * Defines one stored lecture row; every column has a default except title, so a new session needs
 * only a title, and id 0 lets the database assign the key.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lecture_sessions")
data class LectureSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val subject: String = "",
    val instructor: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val durationSeconds: Long = 0L,
    val audioPath: String? = null,
    val audioFileSize: Long = 0L,
    val transcript: String = "",
    val notesMarkdown: String = "",
    val summaryKeyPoints: String = "",
    val status: String = "RECORDED",
    val isFavorite: Boolean = false,
    val tags: String = ""
)
