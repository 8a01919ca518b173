/*
 * Returns the first lecture whose id equals id, or null when none matches.
 */
package com.example.ui

import com.example.data.model.LectureSession

internal class SelectedLectureFinder {
    suspend operator fun invoke(list: List<LectureSession>, id: Long?): LectureSession? {
        return list.find { it.id == id }
    }
}
