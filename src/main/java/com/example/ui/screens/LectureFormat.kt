package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.JaheshEmeraldSuccess
import com.example.ui.theme.JaheshFlameRed
import com.example.ui.theme.JaheshGoldPrimary
import com.example.ui.theme.JaheshTealAccent
import com.example.ui.theme.JaheshTextSecondaryDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Persian label and colour of a lecture status, as the view model moves it. */
fun statusLabel(status: String): Pair<String, Color> = when (status) {
    "COMPLETED" -> "جزوه آماده" to JaheshEmeraldSuccess
    "TRANSCRIBING" -> "در حال پیاده‌سازی" to JaheshGoldPrimary
    "GENERATING_NOTES" -> "در حال نگارش جزوه" to JaheshGoldPrimary
    "TRANSCRIBED" -> "پیاده‌سازی‌شده" to JaheshTealAccent
    "FAILED" -> "ناموفق" to JaheshFlameRed
    else -> "ضبط‌شده" to JaheshTextSecondaryDark
}

fun formatDate(millis: Long): String = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(millis))

/** Seconds as m:ss, or h:mm:ss from an hour on. */
fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}
