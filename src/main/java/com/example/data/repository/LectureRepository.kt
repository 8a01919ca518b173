package com.example.data.repository

import com.example.data.local.LectureDao
import com.example.data.model.LectureSession
import kotlinx.coroutines.flow.Flow

/**
 * The view model's single way into the lecture table.
 */
class LectureRepository(private val dao: LectureDao) {
    /** Newest first; emits again on every change. */
    fun getAllLectures(): Flow<List<LectureSession>> = dao.getAllLectures()

    suspend fun getLectureByIdSync(id: Long): LectureSession? = dao.getLectureByIdSync(id)

    /** Returns the row id; an id of 0 gets a new one. */
    suspend fun insertLecture(lecture: LectureSession): Long = dao.insertLecture(lecture)

    suspend fun updateLecture(lecture: LectureSession) = dao.updateLecture(lecture)

    suspend fun deleteLecture(lecture: LectureSession) = dao.deleteLecture(lecture)

    /** Stores the lecture with isFavorite flipped. */
    suspend fun toggleFavorite(lecture: LectureSession) =
        dao.updateLecture(lecture.copy(isFavorite = !lecture.isFavorite))
}
