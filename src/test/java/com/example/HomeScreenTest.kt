package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.LectureSession
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The lecture the app lists on an otherwise empty database; the other screen tests wait for it as
 * the sign that home has loaded.
 */
const val DEMO_TITLE = "جلسه ۴: هوش مصنوعی و شبکه‌های عصبی پیچشی (CNN)"

/** Jobs 1, 3, 4, 7, 8 and 13 from the home screen, signed in behind the licence check. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeScreenTest {
    /**
     * This runs before the rule property is initialised, so the session and settings are stored
     * before the rule launches MainActivity.
     */
    init {
        signedInStart()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun demoLectureShowsOnHomeAndOpens() {
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("سلام، سارا محمدی").assertExists()
        // storeSession's expiry 30.5 days ahead shows as 30 whole days.
        rule.onNodeWithText("30 روز از اشتراک باقی مانده").assertExists()
        rule.onNodeWithText(DEMO_TITLE).performClick()
        rule.waitText("درس: مهندسی کامپیوتر و هوش مصنوعی · استاد: دکتر نمونه")
    }

    @Test
    fun searchAndFiltersNarrowTheList() {
        insertLecture(LectureSession(title = "آمار جلسه ۲", subject = "آمار", status = "FAILED", isFavorite = true))
        insertLecture(LectureSession(title = "فیزیک جلسه ۱", instructor = "دکتر رضایی", status = "TRANSCRIBED"))
        val titles = listOf(DEMO_TITLE, "آمار جلسه ۲", "فیزیک جلسه ۱")
        rule.waitText("فیزیک جلسه ۱")
        fun shows(vararg expected: String) {
            // This passes only when each of the three titles is shown exactly when it is expected,
            // so an extra row and a missing row both keep it waiting.
            rule.waitUntil(5_000) { titles.all { rule.hasNode(it) == (it in expected) } }
        }
        rule.onNodeWithText("جستجو در عنوان، درس یا استاد").performTextInput("رضایی")
        shows("فیزیک جلسه ۱")
        rule.onNodeWithText("جستجو در عنوان، درس یا استاد").performTextClearance()
        shows(*titles.toTypedArray())
        rule.click("نشان‌شده‌ها"); shows("آمار جلسه ۲")
        // Only the demo lecture matches this filter; the two inserted ones are FAILED and
        // TRANSCRIBED.
        rule.click("تکمیل‌شده"); shows(DEMO_TITLE)
        rule.click("در حال پردازش"); shows("فیزیک جلسه ۱")
        rule.click("ناموفق"); shows("آمار جلسه ۲")
        rule.click("همه"); shows(*titles.toTypedArray())
    }

    @Test
    fun signOutReturnsToSignIn() {
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("خروج").performClick()
        rule.waitText("ورود با حساب لایسنس")
    }

    @Test
    fun lectureFromTextAppearsAndOpens() {
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("جزوه از متن").performClick()
        rule.onNodeWithText("عنوان جلسه").performTextInput("مدار الکتریکی")
        rule.onNodeWithText("متن درس").performTextInput("قانون اهم ولتاژ را به جریان مربوط می‌کند.")
        rule.onNodeWithText("ثبت").performClick()
        rule.waitText("جزوه آماده", substring = true)
        rule.waitText("قانون اهم ولتاژ را به جریان مربوط می‌کند")
        rule.onNodeWithText("→ بازگشت").performClick()
        rule.waitText("مدار الکتریکی")
    }

    @Test
    fun importedWavBecomesATranscribedLectureWithNotes() {
        val wav = writeToneWav(File(appContext.cacheDir, "picked.wav"), 3.0)
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("بارگذاری صوت").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        // Answers the picker with the file's URI, as if the user had chosen it.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        rule.onNodeWithText("عنوان جلسه").performTextInput("کلاس ضبط‌شده بیرونی")
        rule.onNodeWithText("ثبت").performClick()
        rule.waitText("کلاس ضبط‌شده بیرونی")
        // Id 1 is the demo lecture, so the wait is for the imported one to reach COMPLETED.
        rule.waitUntil(20_000) { runBlocking { dao.getAllLectures().first() }.any { it.status == "COMPLETED" && it.id != 1L } }
        val imported = runBlocking { dao.getAllLectures().first() }.first { it.id != 1L }
        assertEquals(wav.length(), imported.audioFileSize)
        assertTrue(imported.transcript, imported.transcript.contains("3 ثانیه"))
    }

    @Test
    fun aiSettingsConnectionTest() {
        rule.waitText(DEMO_TITLE)
        rule.onNodeWithText("تنظیمات هوش مصنوعی").performClick()
        rule.onNodeWithText("ذخیره و آزمایش اتصال").performClick()
        rule.waitText("اتصال موفقیت‌آمیز بود", substring = true)
        rule.onNodeWithText("توکن API").performTextClearance()
        rule.onNodeWithText("توکن API").performTextInput("another-token")
        rule.onNodeWithText("ذخیره و آزمایش اتصال").performClick()
        rule.waitText("خطا در اتصال", substring = true)
        rule.onNodeWithText("کد 401", substring = true).assertExists()
    }
}
