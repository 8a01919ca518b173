/*
 * Drives a recording from one screen. The recorder's state and elapsed seconds and the live speech
 * text are collected as Compose state, while the title, subject, instructor and auto-process
 * switch live only in this composition. The buttons follow the recorder state: IDLE offers start,
 * RECORDING offers pause, PAUSED offers resume, and stop-and-save is added whenever the state is
 * not IDLE. Microphone permission is checked at first composition, requested once on entry and
 * again on demand. While recording or paused, the window is kept on and AskDuringClass appears
 * under the live text.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.LectureViewModel
import com.example.ui.theme.JaheshDarkBackground
import com.example.ui.theme.JaheshDarkSurfaceCard
import com.example.ui.theme.JaheshFlameRed
import com.example.ui.theme.JaheshGoldPrimary
import com.example.ui.theme.JaheshTextSecondaryDark
import com.example.util.RecordingState
import kotlinx.coroutines.launch

@Composable
fun RecordScreen(viewModel: LectureViewModel, onBack: () -> Unit, onSaved: (Long) -> Unit) {
    // Used for the permission check and, cast to Activity, for the window flag below.
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, so the screen picks up the latest
    // recorder values when it comes back.
    val state by viewModel.recorderManager.state.collectAsStateWithLifecycle()
    val elapsed by viewModel.recorderManager.elapsedSeconds.collectAsStateWithLifecycle()
    val liveText by viewModel.googleSpeechManager.fullLiveText.collectAsStateWithLifecycle()
    // Plain remember keeps these across recompositions only, so the form text is lost if the
    // activity is recreated.
    var title by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var instructor by remember { mutableStateOf("") }
    var autoProcessAi by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    // Read once when the screen first composes; after that only the permission result callback
    // changes it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The launcher's Boolean result replaces granted, which hides or shows the permission notice
    // below.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the prompt is raised once per entry into composition, and only when the
    // permission is not already held.
    LaunchedEffect(Unit) { if (!granted) askPermission.launch(Manifest.permission.RECORD_AUDIO) }

    // The screen stays on while a recording runs, paused or not.
    val activity = context as? Activity
    // True for both RECORDING and PAUSED, so a pause keeps the screen-on flag, the stop button and
    // the question card.
    val isActive = state != RecordingState.IDLE
    // Keyed on isActive, so the flag is added on the switch to active, and the disposable returned
    // by KeepScreenOnDisposable runs when isActive flips or the screen leaves composition.
    DisposableEffect(isActive) {
        if (isActive) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }

    // Scrolls because the form, buttons, transcript card and question card together can be taller
    // than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack) { Text("→ بازگشت") }
        Text("ضبط جلسه کلاس", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        // This is only a notice: the start button stays enabled, and a refused start shows up as
        // the message further down.
        if (!granted) {
            Text("برای ضبط کلاس، اجازه دسترسی به میکروفون لازم است.", color = JaheshFlameRed)
            OutlinedButton(onClick = { askPermission.launch(Manifest.permission.RECORD_AUDIO) }) { Text("اجازه دسترسی به میکروفون") }
        }
        // The three fields are read again at stop-and-save, so edits made during recording are
        // what gets saved.
        OutlinedTextField(title, { title = it }, label = { Text("عنوان جلسه") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(subject, { subject = it }, label = { Text("نام درس") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(instructor, { instructor = it }, label = { Text("نام استاد") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("پردازش خودکار با هوش مصنوعی پس از ذخیره", modifier = Modifier.weight(1f))
            Switch(checked = autoProcessAi, onCheckedChange = { autoProcessAi = it })
        }

        // Red only while recording; paused and idle both show gold.
        Text(formatDuration(elapsed), fontSize = 40.sp, fontWeight = FontWeight.Bold, color = if (state == RecordingState.RECORDING) JaheshFlameRed else JaheshGoldPrimary)
        Text(
            when (state) {
                RecordingState.RECORDING -> "در حال ضبط..."
                RecordingState.PAUSED -> "ضبط متوقف شده است"
                RecordingState.IDLE -> "آماده ضبط"
            },
            color = JaheshTextSecondaryDark
        )
        // Set to null after a successful start, so an earlier error disappears once recording
        // begins.
        message?.let { Text(it, color = JaheshFlameRed, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exhaustive over RecordingState, so any new state value must get a branch here.
            when (state) {
                // startRecording's Boolean decides the message: true clears it, false shows the
                // microphone hint.
                RecordingState.IDLE -> Button(
                    onClick = {
                        message = if (viewModel.startRecording(title, subject, instructor)) null
                        else "ضبط صدا شروع نشد. دسترسی میکروفون را بررسی کنید."
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = JaheshGoldPrimary, contentColor = JaheshDarkBackground)
                ) { Text("شروع ضبط", fontWeight = FontWeight.Bold) }
                RecordingState.RECORDING -> OutlinedButton(onClick = viewModel::pauseRecording) { Text("توقف موقت") }
                RecordingState.PAUSED -> OutlinedButton(onClick = viewModel::resumeRecording) { Text("ادامه ضبط") }
            }
            // Stop-and-save appears next to pause or resume, never next to start.
            if (isActive) {
                // The auto-process switch is read at this moment, not when recording started; the
                // Long that the view model passes back goes straight to onSaved.
                Button(
                    onClick = { viewModel.stopAndSaveRecording(title, subject, instructor, autoProcessAi) { onSaved(it) } },
                    colors = ButtonDefaults.buttonColors(containerColor = JaheshFlameRed)
                ) { Text("پایان و ذخیره") }
            }
        }

        Card(colors = CardDefaults.cardColors(containerColor = JaheshDarkSurfaceCard), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text("متن زنده گفتار", fontWeight = FontWeight.Bold, color = JaheshGoldPrimary)
                // ifBlank shows the placeholder for whitespace-only text as well as empty text.
                Text(liveText.ifBlank { "هنوز گفتاری شنیده نشده است." }, color = JaheshTextSecondaryDark)
            }
        }
        // The card leaves composition when the recorder returns to IDLE, which drops its
        // remembered question, answer and any running request.
        if (isActive) AskDuringClass(viewModel, subject)
    }
}

/** Asks what the professor just asked (from the last seconds heard), or a typed question. */
@Composable
private fun AskDuringClass(viewModel: LectureViewModel, subject: String) {
    // Tied to this composable, so a pending request is cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    var question by remember { mutableStateOf("") }
    var heard by remember { mutableStateOf<String?>(null) }
    var answer by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Disables both ask buttons while a request runs, so only one request is in flight at a time.
    var isAsking by remember { mutableStateOf(false) }
    // Shared by both buttons; each one supplies a block that yields the question to show and its
    // answer.
    fun ask(block: suspend () -> Result<Pair<String, String>>) {
        isAsking = true
        scope.launch {
            // Success fills both texts and clears any earlier error. Failure leaves the last
            // question and answer on screen and adds the error beneath them.
            block().onSuccess { (q, a) -> heard = q; answer = a; error = null }
                .onFailure { error = "خطا در پاسخ‌گویی: ${it.message}" }
            // Reset after either outcome, which re-enables the buttons.
            isAsking = false
        }
    }
    Card(colors = CardDefaults.cardColors(containerColor = JaheshDarkSurfaceCard), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("پرسش سر کلاس", fontWeight = FontWeight.Bold, color = JaheshGoldPrimary)
            // Takes the question from the recently heard audio, together with the subject field's
            // current text.
            OutlinedButton(onClick = { ask { viewModel.answerProfessorQuestionFromLiveAudio(subject) } }, enabled = !isAsking) {
                Text("استاد الان چه پرسید؟")
            }
            OutlinedTextField(question, { question = it }, label = { Text("پرسش خود را بنویسید") }, modifier = Modifier.fillMaxWidth())
            // The typed question is paired with the answer so it shows as the question, just as a
            // heard one does; the button is enabled only for non-blank text.
            TextButton(onClick = { ask { viewModel.aiService.answerProfessorQuestionFast(question, subject).map { question to it } } }, enabled = !isAsking && question.isNotBlank()) {
                Text("پرسیدن")
            }
            // Shows the question from the last successful request, whether heard or typed.
            heard?.let { Text("پرسش: $it", fontWeight = FontWeight.Bold) }
            answer?.let { Text("پاسخ: $it") }
            error?.let { Text(it, color = JaheshFlameRed, fontSize = 13.sp) }
        }
    }
}
