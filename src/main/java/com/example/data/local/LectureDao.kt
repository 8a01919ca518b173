/*
 * Declares the queries over lecture_sessions: the list, favorite and search reads return Flow so
 * they re-emit when the table changes, each sorted newest first by createdAt, while writes and the
 * one-shot lookup are suspend functions. Search matches the query text anywhere in title, subject,
 * transcript or tags.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.LectureSession
import kotlinx.coroutines.flow.Flow

@Dao
interface LectureDao {
    @Query("SELECT * FROM lecture_sessions ORDER BY createdAt DESC")
    fun getAllLectures(): Flow<List<LectureSession>>

    @Query("SELECT * FROM lecture_sessions WHERE isFavorite = 1 ORDER BY createdAt DESC")
    fun getFavoriteLectures(): Flow<List<LectureSession>>

    /**
     * Emits null when no row has this id.
     */
    @Query("SELECT * FROM lecture_sessions WHERE id = :id")
    fun getLectureById(id: Long): Flow<LectureSession?>

    @Query("SELECT * FROM lecture_sessions WHERE id = :id")
    suspend fun getLectureByIdSync(id: Long): LectureSession?

    @Query("SELECT * FROM lecture_sessions WHERE title LIKE '%' || :query || '%' OR subject LIKE '%' || :query || '%' OR transcript LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%' ORDER BY createdAt DESC")
    fun searchLectures(query: String): Flow<List<LectureSession>>

    /**
     * REPLACE overwrites a row with the same id; the returned Long is the row id of the written
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLecture(lecture: LectureSession): Long

    @Update
    suspend fun updateLecture(lecture: LectureSession)

    @Delete
    suspend fun deleteLecture(lecture: LectureSession)

    @Query("DELETE FROM lecture_sessions WHERE id = :id")
    suspend fun deleteLectureById(id: Long)
}
