/*
 * Runs LectureViewModel's AI flows end to end and checks what the stored lecture holds afterwards.
 * The cases are notes built from typed text, a recorded WAV transcribed and then summarised,
 * failure on a refused token or missing audio, and answers to a question heard in audio or given
 * as a hint. Each flow test waits until the lecture reaches a status and the view model stops
 * processing before reading the lecture back.
 */
package com.example

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.LectureSession
import com.example.ui.LectureViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 7, 8 and 11 on the service side: LectureViewModel against the AI stand-in. */
@RunWith(AndroidJUnit4::class)
class AiPipelineTest {
    private lateinit var viewModel: LectureViewModel

    @Before
    fun setUp() {
        // The reset and the AI service setup come before the view model is built, so each test's
        // view model is created after both.
        resetSingletons()
        StandIns.useAiService()
        viewModel = LectureViewModel(appContext as Application)
    }

    private fun lecture(id: Long) = runBlocking { viewModel.repository.getLectureByIdSync(id) }

    /**
     * Requires both the status and isProcessingAi being false, then reads the lecture again; the
     * !! means the lecture must exist by then.
     */
    private fun waitForStatus(id: Long, status: String): LectureSession {
        waitFor { lecture(id)?.status == status && !viewModel.isProcessingAi.value }
        return lecture(id)!!
    }

    @Test
    fun lectureFromTextGetsNotesMadeFromTheText() {
        // Set by the completion callback; 0 means the callback has not run yet.
        var id = 0L
        viewModel.createLectureFromText("جلسه ۵", "یادگیری عمیق", "دکتر نمونه", "لایه Pooling ابعاد را کم می‌کند. ReLU غیرخطی است.") { id = it }
        waitFor { id != 0L }
        val done = waitForStatus(id, "COMPLETED")
        // The notes must open with the title as a Markdown heading and must list the second
        // sentence as a bullet.
        assertTrue(done.notesMarkdown, done.notesMarkdown.startsWith("# جلسه ۵"))
        assertTrue(done.notesMarkdown.contains("- ReLU غیرخطی است"))
    }

    @Test
    fun recordedAudioIsTranscribedThenGetsNotes() {
        // A 3-second tone: the transcript and the notes must both mention that length, and
        // progress must end at exactly 1.0.
        val wav = writeToneWav(File(appContext.filesDir, "recordings/class.wav"), 3.0)
        val id = runBlocking { viewModel.repository.insertLecture(LectureSession(title = "جلسه صوتی", audioPath = wav.path, status = "TRANSCRIBING")) }
        viewModel.processAudioWithAi(id, wav, "جلسه صوتی", "فیزیک", "")
        val done = waitForStatus(id, "COMPLETED")
        assertTrue(done.transcript, done.transcript.contains("3 ثانیه"))
        assertTrue(done.notesMarkdown.contains("3 ثانیه"))
        assertEquals(1.0f, viewModel.aiProgressPercent.value)
    }

    @Test
    fun wrongTokenFailsTheTranscriptionAndMissingAudioFails() {
        StandIns.useAiService(token = "wrong-token")
        // 45 seconds is longer than one AudioChunker chunk of 30 seconds.
        val wav = writeToneWav(File(appContext.filesDir, "recordings/class.wav"), 45.0)
        val id = runBlocking { viewModel.repository.insertLecture(LectureSession(title = "جلسه", audioPath = wav.path)) }
        viewModel.processAudioWithAi(id, wav, "جلسه", "", "")
        // A refused token leaves the transcript empty, and the status message carries the 401
        // code.
        assertEquals("", waitForStatus(id, "FAILED").transcript)
        assertTrue(viewModel.aiStatusMessage.value!!, viewModel.aiStatusMessage.value!!.contains("کد 401"))

        // A lecture with no audio path, processed with a file that does not exist, must also end
        // as FAILED.
        val missing = runBlocking { viewModel.repository.insertLecture(LectureSession(title = "بی‌صدا")) }
        viewModel.processAudioWithAi(missing, File(appContext.filesDir, "none.wav"), "بی‌صدا", "", "")
        waitForStatus(missing, "FAILED")
    }

    @Test
    fun questionHeardInAudioIsAnswered() {
        val wav = writeToneWav(File(appContext.cacheDir, "q.wav"), 4.0)
        // The returned pair must hold a question that mentions the 4-second length and an answer
        // that contains that question.
        val (question, answer) = runBlocking { viewModel.aiService.answerProfessorFromAudio(wav, "ریاضی", "") }.getOrThrow()
        assertTrue(question, question.contains("4 ثانیه"))
        assertTrue(answer, answer.contains(question))
        // For silent audio (amplitude 0), the hint passed in comes back as the question.
        val silent = writeToneWav(File(appContext.cacheDir, "s.wav"), 2.0, amplitude = 0)
        val fromHint = runBlocking { viewModel.aiService.answerProfessorFromAudio(silent, "", "مشتق چیست؟") }.getOrThrow()
        assertEquals("مشتق چیست؟", fromHint.first)
    }
}
