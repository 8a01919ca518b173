package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.auth.JaheshAuthManager
import com.example.data.auth.JaheshAuthSession
import com.example.data.local.AppDatabase
import com.example.stubs.LicenceServerStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The stand-ins, started once per test JVM and pointed at by the app's settings. */
object StandIns {
    val licence by lazy { LicenceServerStub() }

    /** Every licence call goes to the refusing stand-in. */
    fun useLicenceServer() {
        System.setProperty("jahesh.auth.url", licence.baseUrl)
    }

    /** Nothing listens there, so the app verifies a stored session offline. */
    fun useUnreachableLicenceServer() {
        System.setProperty("jahesh.auth.url", "http://127.0.0.1:1")
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Robolectric gives each test a fresh data folder; the database singleton must follow it. */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

fun isoDaysFromNow(days: Double): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + (days * 86_400_000L).toLong()))

/** A test's own signed-in session, as a past sign-in would have stored it. */
fun storeSession(expiresInDays: Double = 30.5, fullName: String = "سارا محمدی") {
    JaheshAuthManager(appContext).saveSession(
        JaheshAuthSession(
            isLoggedIn = true, token = "test-token", username = "09120000000", fullName = fullName,
            daysRemaining = expiresInDays.toInt(), expiresAt = isoDaysFromNow(expiresInDays), status = "active"
        )
    )
}
