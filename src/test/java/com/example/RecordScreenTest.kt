/*
 * Compose UI tests of recording a class from the home screen, with the Microphone source plugged
 * in and the permission granted before MainActivity starts. They follow recording, pausing,
 * resuming and saving down to the stored WAV. They also cover asking questions mid-recording, live
 * speech stopping when the activity is destroyed, and StopAndSaveRecordingAction run directly
 * against the activity's view model.
 */
package com.example

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.LectureViewModel
import com.example.ui.StopAndSaveRecordingAction
import com.example.util.AudioChunker
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 5 and 6: recording a class and asking during it, signed in behind the licence check. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class RecordScreenTest {
    init {
        signedInStart()
        Microphone.plugIn()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The infix and binds tighter than !=, so the window flags are masked before the comparison.
     */
    private val keepsScreenOn get() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun startRecording(title: String) {
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("ضبط جلسه جدید").performClick()
        rule.onNodeWithText("عنوان جلسه").performTextInput(title)
        rule.onNodeWithText("نام درس").performTextInput("فیزیک")
        rule.click("شروع ضبط")
        rule.waitText("در حال ضبط...")
    }

    @Test
    fun recordPauseResumeStopAndSave() {
        startRecording("جلسه ضبط‌شده آزمون")
        assertTrue(keepsScreenOn)
        rule.waitText("0:01")
        rule.click("توقف موقت")
        rule.waitText("ضبط متوقف شده است")
        Thread.sleep(500)
        rule.click("ادامه ضبط")
        rule.waitText("0:02")
        rule.click("پایان و ذخیره")
        rule.waitText("درس: فیزیک", substring = true)
        assertFalse(keepsScreenOn)
        rule.waitText("جزوه آماده", substring = true)

        val saved = runBlocking { dao.getAllLectures().first() }.first { it.title == "جلسه ضبط‌شده آزمون" }
        val wav = File(saved.audioPath!!)
        val info = AudioChunker.readWavInfo(wav.readBytes())!!
        assertEquals(16000, info.sampleRate)
        // A 44-byte header leaves the rest as data; at 16 kHz 16-bit mono one second is 32,000
        // bytes, so 70,400 data bytes save as 2 seconds.
        assertEquals(wav.length() - 44, info.dataSize.toLong())
        assertEquals(wav.length(), saved.audioFileSize)
        assertEquals(info.dataSize / 32000L, saved.durationSeconds)
        assertTrue(saved.transcript, saved.transcript.contains("${saved.durationSeconds} ثانیه"))
        assertTrue(saved.notesMarkdown.startsWith("# "))
    }

    @Test
    fun askDuringClass() {
        startRecording("جلسه پرسش")
        rule.waitText("0:02")
        rule.click("استاد الان چه پرسید؟")
        rule.waitText("پرسش: استاد در این بخش 2 ثانیه", substring = true)
        rule.waitText("پاسخ: پاسخ به «استاد در این بخش 2 ثانیه", substring = true)
        rule.onNodeWithText("پرسش خود را بنویسید").performTextInput("مشتق چیست؟")
        rule.click("پرسیدن")
        rule.waitText("پاسخ: پاسخ به «مشتق چیست؟»", substring = true)
    }

    @Test
    fun leavingTheAppWhileRecordingStopsTheLiveSpeech() {
        startRecording("جلسه رهاشده")
        val speech = ViewModelProvider(rule.activity)[LectureViewModel::class.java].googleSpeechManager
        assertTrue(speech.isRecognizing.value)
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(speech.isRecognizing.value)
    }

    @Test
    fun savingKeepsTheLiveTranscriptWithItsStatus() {
        val model = ViewModelProvider(rule.activity)[LectureViewModel::class.java]
        var id = 0L
        val save = StopAndSaveRecordingAction("جلسه", false, "مشتق شیب خط مماس است", "ریاضی", "", 0L, null, model) { id = it }
        // Runs on its own thread so the test thread stays free to idle the main looper in waitFor
        // until the callback hands back the new id.
        thread { runBlocking { save(this) } }
        waitFor { id != 0L }
        assertEquals("مشتق شیب خط مماس است", lectureById(id)!!.transcript)
        // The live transcript passed in is stored unchanged, and the lecture is saved as
        // TRANSCRIBED.
        assertEquals("TRANSCRIBED", lectureById(id)!!.status)
    }
}
