package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import org.robolectric.shadows.ShadowAudioRecord
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.model.LectureSession
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import com.example.data.auth.JaheshAuthManager
import com.example.data.auth.JaheshAuthSession
import com.example.data.local.AppDatabase
import com.example.data.ai.CloudflareAiService
import com.example.stubs.AiServiceStub
import com.example.stubs.LicenceServerStub
import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The stand-ins, started once per test JVM and pointed at by the app's settings. */
object StandIns {
    val licence by lazy { LicenceServerStub() }
    const val AI_ACCOUNT = "test-account"
    const val AI_TOKEN = "test-ai-token"
    val ai by lazy { AiServiceStub(AI_ACCOUNT, AI_TOKEN) }

    /** The AI service is the stand-in, with its account and the given token saved in the settings. */
    fun useAiService(token: String = AI_TOKEN) {
        System.setProperty("jahesh.ai.url", ai.baseUrl)
        CloudflareAiService(appContext).saveConfig(AI_ACCOUNT, token, CloudflareAiService.DEFAULT_TEXT_MODEL)
    }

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

/**
 * Robolectric gives each test a fresh application and data folder; the database singleton and the
 * view model factory's cached application must follow it.
 */
fun resetSingletons() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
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

/** Runs the main looper until the condition holds; background work goes on meanwhile. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A 16 kHz mono 16-bit WAV of a tone (amplitude 0 gives silence). */
fun writeToneWav(file: File, seconds: Double, amplitude: Int = 8000): File {
    val samples = (seconds * 16000).toInt()
    val pcm = java.nio.ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples) pcm.putShort((amplitude * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
    file.parentFile?.mkdirs()
    file.writeBytes(com.example.util.AudioChunker.wavHeader(16000, 1, 16, samples * 2) + pcm.array())
    return file
}

/** A signed-in user (checked offline) with the AI stand-in in the settings and an empty database. */
fun signedInStart() {
    resetSingletons()
    StandIns.useUnreachableLicenceServer()
    StandIns.useAiService()
    storeSession()
}

val dao get() = AppDatabase.getDatabase(appContext).lectureDao()

fun lectureById(id: Long) = runBlocking { dao.getLectureByIdSync(id) }

fun insertLecture(lecture: LectureSession) = runBlocking { dao.insertLecture(lecture) }

fun AndroidComposeTestRule<*, *>.hasNode(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { hasNode(text, substring) }

fun AndroidComposeTestRule<*, *>.waitNoText(text: String) = waitUntil(20_000) { !hasNode(text) }

/** Scrolls to the node with this text and clicks it. */
fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Feeds Robolectric's AudioRecord a constant level in real time, as a microphone would. */
object Microphone : ShadowAudioRecord.AudioRecordSource {
    @Volatile var level: Short = 3000

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        for (i in 0 until sizeInBytes / 2) {
            audioData[offsetInBytes + 2 * i] = level.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (level.toInt() shr 8).toByte()
        }
        return sizeInBytes
    }

    fun plugIn() {
        level = 3000
        ShadowAudioRecord.setSource(this)
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }
}
