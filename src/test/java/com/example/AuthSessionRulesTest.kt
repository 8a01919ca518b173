package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.auth.JaheshAuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules JaheshAuthManager applies to a stored session. */
@RunWith(AndroidJUnit4::class)
class AuthSessionRulesTest {
    @Test
    fun verifyExistingSession() {
        // The licence server refuses the token: signed out.
        StandIns.useLicenceServer()
        storeSession()
        val refused = JaheshAuthManager(appContext)
        assertFalse(runBlocking { refused.verifyExistingSession() })
        assertFalse(refused.session.value.isLoggedIn)

        // The server can't be reached: an unexpired stored session is kept.
        StandIns.useUnreachableLicenceServer()
        storeSession(expiresInDays = 10.5)
        val offline = JaheshAuthManager(appContext)
        assertTrue(runBlocking { offline.verifyExistingSession() })
        assertTrue(offline.session.value.isLoggedIn)
        assertEquals(10, offline.session.value.daysRemaining)

        // A past expiry marks the session expired without asking the server.
        storeSession(expiresInDays = -2.0)
        val expired = JaheshAuthManager(appContext)
        assertFalse(runBlocking { expired.verifyExistingSession() })
        assertTrue(expired.session.value.isExpired)
        assertEquals(0, expired.session.value.daysRemaining)
    }

    @Test
    fun calculateRemainingDays() {
        val manager = JaheshAuthManager(appContext)
        assertEquals(5, manager.calculateRemainingDays(isoDaysFromNow(5.5) + ".123Z", 99))
        assertEquals(0, manager.calculateRemainingDays(isoDaysFromNow(-3.0), 99))
        assertEquals(7, manager.calculateRemainingDays("not a date", 7))
    }
}
