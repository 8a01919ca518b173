/*
 * Compose UI tests of the lecture screen. Each starts signed in with only the demo lecture plus
 * whatever the test inserts, and moves between home and a lecture with open and back. They cover
 * the demo's notes and transcript; editing, marking and deleting it; the AI notes and
 * transcription actions and their errors; PDF export with its share intent; and playback stopping
 * on leaving. Results are checked both on screen and in the database.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.LectureSession
import com.example.ui.LectureViewModel
import com.example.util.PdfExporter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 9 to 12 on the lecture screen, signed in behind the licence check. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class LectureScreenTest {
    init {
        signedInStart()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waiting for the back button confirms that the lecture screen has replaced home.
     */
    private fun open(title: String) {
        rule.waitText(title)
        rule.onNodeWithText(title).performClick()
        rule.waitText("→ بازگشت")
    }

    private fun back() {
        rule.onNodeWithText("→ بازگشت").performClick()
        rule.waitText("ضبط جلسه جدید")
    }

    @Test
    fun demoLectureShowsNotesAndTranscript() {
        open(DEMO_TITLE)
        rule.waitText("جزوه علمی و آکادمیک: شبکه‌های عصبی پیچشی (Convolutional Neural Networks)")
        rule.onNodeWithText("۲. چرا به CNN نیاز داریم؟").assertExists()
        rule.click("متن گفتار")
        rule.waitText("به نام خدا. سلام به همه دوستان عزیز", substring = true)
    }

    @Test
    fun editNotesMarkFavouriteAndDelete() {
        open(DEMO_TITLE)
        rule.click("ویرایش")
        // onNode needs exactly one match, so the notes editor must be the only editable field
        // shown.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("# جزوه بازنویسی‌شده\n- نکته تازه")
        rule.click("ذخیره")
        rule.waitText("جزوه بازنویسی‌شده")
        // The demo lecture has id 1; saved notes reach the database asynchronously, hence the
        // wait.
        rule.waitUntil(5_000) { lectureById(1)?.notesMarkdown == "# جزوه بازنویسی‌شده\n- نکته تازه" }

        rule.onNodeWithText("☆ نشان کردن").performClick()
        rule.waitText("★ نشان‌شده")
        assertTrue(lectureById(1)!!.isFavorite)

        rule.onNodeWithText("حذف").performClick()
        rule.onNodeWithText("حذف شود").performClick()
        rule.waitText("جلسه‌ای یافت نشد.")
        rule.waitUntil(5_000) { lectureById(1) == null }
    }

    @Test
    fun aiActionsMoveTheStatus() {
        val wav = writeToneWav(File(appContext.filesDir, "recordings/b.wav"), 2.0)
        insertLecture(LectureSession(title = "الف: متن دارد", transcript = "گرادیان جهت بیشترین افزایش تابع است.", status = "TRANSCRIBED"))
        val withAudio = insertLecture(LectureSession(title = "ب: صوت دارد", audioPath = wav.path, audioFileSize = wav.length()))
        // One lecture has a transcript, one has only audio and one has neither, so each AI action
        // meets its own case.
        insertLecture(LectureSession(title = "ج: خالی"))

        open("الف: متن دارد")
        rule.click("فقط جزوه")
        rule.waitText("جزوه با موفقیت به‌روزرسانی شد! (۱۰۰٪)")
        rule.waitText("گرادیان جهت بیشترین افزایش تابع است")
        back()

        open("ب: صوت دارد")
        rule.click("فقط پیاده‌سازی")
        rule.waitText("صوت جلسه با موفقیت به متن تبدیل شد! (۱۰۰٪)")
        assertEquals("TRANSCRIBED", lectureById(withAudio)!!.status)
        assertTrue(lectureById(withAudio)!!.transcript.contains("2 ثانیه"))
        back()

        open("ج: خالی")
        rule.click("فقط جزوه")
        // With no transcript, the notes action stops with an error, and reprocessing stops because
        // the lecture has no audio file.
        rule.waitText("متن صوت موجود نیست. ابتدا باید صوت پیاده‌سازی شود.")
        rule.click("پردازش دوباره")
        rule.waitText("فایل صوتی یافت نشد یا خالی است.")
    }

    @Test
    fun exportWritesThePdfAndSharesIt() {
        open(DEMO_TITLE)
        rule.click("خروجی PDF")
        rule.waitText("فایل PDF با موفقیت آماده و ارسال شد.")
        // single() requires exactly one PDF, which holds because each test gets a fresh data
        // folder.
        val pdf = File(appContext.cacheDir, "generated_pdfs").listFiles()!!.single()
        Loader.loadPDF(pdf).use { assertTrue(it.numberOfPages >= 2) }

        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, which carries the PDF as a FileProvider content URI
        // named after the cache file.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.fileprovider", uri.authority)
        assertEquals(pdf.name, uri.lastPathSegment)

        // 3000 numbered words make a transcript long enough that generateLecturePdf must break it
        // across pages.
        val paragraph = (1..3000).joinToString(" ") { "واژه$it" }
        val long = runBlocking { PdfExporter.generateLecturePdf(appContext, LectureSession(title = "بلند", transcript = paragraph)) }.getOrThrow()
        Loader.loadPDF(long).use { assertTrue(it.numberOfPages.toString(), it.numberOfPages >= 4) }
    }

    @Test
    fun playingTheAudioStartsThePlayerAndLeavingStopsIt() {
        val wav = writeToneWav(File(appContext.filesDir, "recordings/p.wav"), 2.0)
        // Registers a 2000 ms duration for this file with Robolectric's player shadow, which the
        // player then reports as durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(2000, 0))
        insertLecture(LectureSession(title = "جلسه با صوت", audioPath = wav.path))
        // ViewModelProvider on the activity returns the LectureViewModel the screen uses, so this
        // is the player the button drives.
        val player = ViewModelProvider(rule.activity)[LectureViewModel::class.java].playerManager

        open("جلسه با صوت")
        rule.onNodeWithText("پخش صوت").performClick()
        rule.waitText("توقف پخش")
        assertTrue(player.isPlaying.value)
        assertEquals(2000, player.durationMs.value)
        back()
        assertFalse(player.isPlaying.value)
    }
}
