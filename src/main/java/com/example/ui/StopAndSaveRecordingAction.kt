/*
 * Saves a finished recording as a new lecture and can start AI processing of its audio. invoke
 * picks an initial status, inserts the lecture and clears the view model's active recording file.
 * It then reports the id on the main dispatcher and hands the file to processAudioWithAi when
 * allowed.
 */
package com.example.ui

import com.example.data.model.LectureSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StopAndSaveRecordingAction(
    private val title: String,
    private val autoProcessAi: Boolean,
    private val liveTranscript: String,
    private val subject: String,
    private val instructor: String,
    private val duration: Long,
    private val file: File?,
    private val model: LectureViewModel,
    private val onSaved: (Long) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val cleanTitle = if (title.isBlank()) "جلسه درس ضبط\u200cشده" else title.trim()
        // With autoProcessAi and a live transcript the status is GENERATING_NOTES, and
        // TRANSCRIBING without one. With autoProcessAi off it is TRANSCRIBED or RECORDED.
        val initialStatus = if (autoProcessAi) {
            if (liveTranscript.isNotBlank()) "GENERATING_NOTES" else "TRANSCRIBING"
        } else {
            if (liveTranscript.isNotBlank()) "TRANSCRIBED" else "RECORDED"
        }

        // A null file stores a null audio path and a size of 0.
        val newLecture = LectureSession(
            title = cleanTitle,
            subject = subject.trim(),
            instructor = instructor.trim(),
            createdAt = System.currentTimeMillis(),
            audioPath = file?.absolutePath,
            audioFileSize = file?.length() ?: 0L,
            durationSeconds = duration,
            transcript = liveTranscript.trim(),
            status = initialStatus
        )

        val id = model.repository.insertLecture(newLecture)
        model._activeRecordingFile.value = null

        withContext(Dispatchers.Main) {
            onSaved(id)
        }

        // Kick off AI processing if enabled
        if (autoProcessAi && file != null && file.exists()) {
            // This call gets the untrimmed subject and instructor, unlike the stored lecture.
            model.processAudioWithAi(
                lectureId = id,
                audioFile = file,
                title = cleanTitle,
                subject = subject,
                instructor = instructor
            )
        }
    }
}
