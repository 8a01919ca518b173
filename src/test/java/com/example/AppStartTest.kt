package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1 and 2: the start, the seed and the sign-in screen against the licence stand-in. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    init {
        resetDatabase()
        StandIns.useLicenceServer()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val dao get() = AppDatabase.getDatabase(appContext).lectureDao()

    @Test
    fun freshStartSeedsDemoLectureOnceAndShowsSignIn() {
        rule.waitUntil(10_000) { runBlocking { dao.getLectureByIdSync(1) } != null }
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        val all = runBlocking { dao.getAllLectures().first() }
        assertEquals(1, all.size)
        assertEquals("COMPLETED", all[0].status)
        rule.onNodeWithText("ورود با حساب لایسنس").assertIsDisplayed()
    }

    @Test
    fun signInShowsFieldMessageThenTheLicenceServersRefusal() {
        rule.onNodeWithText("ورود").performClick()
        rule.waitUntil(5_000) { exists("لطفاً نام کاربری یا شماره موبایل را وارد نمایید.") }

        rule.onNodeWithText("نام کاربری یا شماره موبایل").performTextInput("09121234567")
        rule.onNodeWithText("ورود").performClick()
        rule.waitUntil(5_000) { exists("لطفاً رمز عبور یا کلید لایسنس را وارد نمایید.") }

        rule.onNodeWithText("رمز عبور یا کلید لایسنس").performTextInput("ABCD-1234")
        rule.onNodeWithText("ورود").performClick()
        rule.waitUntil(10_000) { exists("سرور لایسنس ورود را نپذیرفت", substring = true) }
        rule.onNodeWithText("ورود با حساب لایسنس").assertIsDisplayed()
    }

    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
