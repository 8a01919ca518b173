/*
 * Narrows a lecture list by a search query and a category filter; a lecture is kept only when both
 * tests pass.
 */
package com.example.ui

import com.example.data.model.LectureSession

internal class LectureListFilter {
    suspend operator fun invoke(all: List<LectureSession>, query: String, filter: String): List<LectureSession> {
        // A blank query matches every lecture; otherwise it is a case-insensitive substring match
        // on title, subject, instructor, transcript or notes.
        return all.filter { session ->
            val matchesQuery = query.isBlank() ||
                session.title.contains(query, ignoreCase = true) ||
                session.subject.contains(query, ignoreCase = true) ||
                session.instructor.contains(query, ignoreCase = true) ||
                session.transcript.contains(query, ignoreCase = true) ||
                session.notesMarkdown.contains(query, ignoreCase = true)

            // Any filter value other than these two keeps every lecture.
            val matchesFilter = when (filter) {
                "WITH_NOTES" -> session.notesMarkdown.isNotBlank()
                "FAVORITE" -> session.isFavorite
                else -> true
            }
            matchesQuery && matchesFilter
        }
    }
}
