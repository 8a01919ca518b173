/*
 * Launches MainActivity and checks the first run: one demo lecture is seeded and survives
 * recreation, and the sign-in screen shows its field checks and then the licence server's refusal.
 * A further test opens the database from two threads at once and requires a single shared
 * instance.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1 and 2: the start, the seed and the sign-in screen against the licence stand-in. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * This init block sits above the rule, so it runs before the rule is created and the activity
     * launched.
     */
    init {
        resetSingletons()
        StandIns.useLicenceServer()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshStartSeedsDemoLectureOnceAndShowsSignIn() {
        // Allows up to ten seconds for the seeded lecture with id 1 to appear.
        rule.waitUntil(10_000) { lectureById(1) != null }
        // Recreating the activity must not seed again; exactly one COMPLETED lecture must remain.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        val all = runBlocking { dao.getAllLectures().first() }
        assertEquals(1, all.size)
        assertEquals("COMPLETED", all[0].status)
        rule.onNodeWithText("ورود با حساب لایسنس").assertIsDisplayed()
    }

    @Test
    fun signInShowsFieldMessageThenTheLicenceServersRefusal() {
        // Empty fields fail one at a time: the user-name message comes first, then the password
        // message once a user name is typed.
        rule.onNodeWithText("ورود").performClick()
        rule.waitText("لطفاً نام کاربری یا شماره موبایل را وارد نمایید.")

        rule.onNodeWithText("نام کاربری یا شماره موبایل").performTextInput("09121234567")
        rule.onNodeWithText("ورود").performClick()
        rule.waitText("لطفاً رمز عبور یا کلید لایسنس را وارد نمایید.")

        rule.onNodeWithText("رمز عبور یا کلید لایسنس").performTextInput("ABCD-1234")
        rule.onNodeWithText("ورود").performClick()
        // With both fields filled, the refusal text is matched as a substring, and the sign-in
        // heading must still be shown.
        rule.waitText("سرور لایسنس ورود را نپذیرفت", substring = true)
        rule.onNodeWithText("ورود با حساب لایسنس").assertIsDisplayed()
    }

    /** The seed and the view model open the database on different threads; both must get the same one. */
    @Test
    fun threadsOpeningTheDatabaseTogetherShareOne() = repeat(50) {
        // Reset on every one of the 50 rounds, so each round opens the database anew.
        resetSingletons()
        // Both threads wait on the latch and are released together, so their getDatabase calls
        // overlap as closely as possible.
        val start = CountDownLatch(1)
        val opened = arrayOfNulls<AppDatabase>(2)
        val threads = opened.indices.map { i -> Thread { start.await(); opened[i] = AppDatabase.getDatabase(appContext) } }
        threads.forEach { it.start() }
        start.countDown()
        threads.forEach { it.join() }
        // Compared by identity, not equality.
        assertSame(opened[0], opened[1])
    }
}
