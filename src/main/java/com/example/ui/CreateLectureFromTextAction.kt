/*
 * Saves typed text as a new lecture and starts note generation for it. invoke stores the text as
 * the transcript with status GENERATING_NOTES, then reports the new id to the caller on the main
 * dispatcher. Only after that does it ask the view model to generate notes.
 */
package com.example.ui

import com.example.data.model.LectureSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateLectureFromTextAction(
    private val title: String,
    private val subject: String,
    private val instructor: String,
    private val customText: String,
    private val model: LectureViewModel,
    private val onCreated: (Long) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A blank title becomes a fixed default; any other title is trimmed.
        val cleanTitle = if (title.isBlank()) "مباحث کلاسی" else title.trim()
        val newLecture = LectureSession(
            title = cleanTitle,
            subject = subject.trim(),
            instructor = instructor.trim(),
            createdAt = System.currentTimeMillis(),
            durationSeconds = 0L,
            transcript = customText.trim(),
            status = "GENERATING_NOTES"
        )
        val id = model.repository.insertLecture(newLecture)
        withContext(Dispatchers.Main) {
            onCreated(id)
        }
        // newLecture was built without an id, so the copy carries the repository's id into note
        // generation.
        model.generateNotesForLecture(newLecture.copy(id = id))
    }
}
