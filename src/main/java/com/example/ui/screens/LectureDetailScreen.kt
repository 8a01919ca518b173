package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.LectureViewModel
import com.example.ui.components.MarkdownRenderer
import com.example.ui.theme.JaheshDarkBackground
import com.example.ui.theme.JaheshDarkSurfaceCard
import com.example.ui.theme.JaheshFlameRed
import com.example.ui.theme.JaheshGoldPrimary
import com.example.ui.theme.JaheshTextSecondaryDark
import com.example.util.AudioPlayerManager
import java.io.File

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LectureDetailScreen(viewModel: LectureViewModel, lectureId: Long, onBack: () -> Unit) {
    val lecture by viewModel.selectedLecture.collectAsStateWithLifecycle()
    val isProcessing by viewModel.isProcessingAi.collectAsStateWithLifecycle()
    val progress by viewModel.aiProgressPercent.collectAsStateWithLifecycle()
    val statusMessage by viewModel.aiStatusMessage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var confirmDelete by remember { mutableStateOf(false) }
    var showTranscript by remember { mutableStateOf(false) }

    DisposableEffect(lectureId) { onDispose { viewModel.playerManager.stop() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val current = lecture
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("→ بازگشت") }
            Spacer(Modifier.weight(1f))
            if (current != null) {
                TextButton(onClick = { viewModel.toggleFavorite(current) }) {
                    Text(if (current.isFavorite) "★ نشان‌شده" else "☆ نشان کردن", color = JaheshGoldPrimary)
                }
                TextButton(onClick = { confirmDelete = true }) { Text("حذف", color = JaheshFlameRed) }
            }
        }
        if (current == null) {
            Text("جلسه یافت نشد.", color = JaheshTextSecondaryDark)
            return@Column
        }
        if (confirmDelete) {
            Card(colors = CardDefaults.cardColors(containerColor = JaheshDarkSurfaceCard)) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("این جلسه و جزوه آن برای همیشه حذف شود؟", modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        viewModel.deleteLecture(current)
                        confirmDelete = false
                        onBack()
                    }) { Text("حذف شود", color = JaheshFlameRed) }
                    TextButton(onClick = { confirmDelete = false }) { Text("انصراف") }
                }
            }
        }
        val (status, statusColor) = statusLabel(current.status)
        Text(current.title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text("درس: ${current.subject} · استاد: ${current.instructor}", color = JaheshTextSecondaryDark, fontSize = 13.sp)
        Text("${formatDate(current.createdAt)} · ${formatDuration(current.durationSeconds)} · $status", color = statusColor, fontSize = 13.sp)

        current.audioPath?.takeIf { File(it).exists() }?.let { AudioPlayerRow(viewModel.playerManager, it) }

        if (isProcessing) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = JaheshGoldPrimary)
        statusMessage?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = JaheshTextSecondaryDark, fontSize = 13.sp, modifier = Modifier.weight(1f))
                if (!isProcessing) TextButton(onClick = viewModel::clearStatusMessage) { Text("بستن") }
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { viewModel.processOrReprocessLecture(current) }, enabled = !isProcessing) { Text("پردازش دوباره") }
            OutlinedButton(onClick = { viewModel.generateNotesForLecture(current) }, enabled = !isProcessing) { Text("فقط جزوه") }
            OutlinedButton(onClick = { viewModel.transcribeOnly(current) }, enabled = !isProcessing) { Text("فقط پیاده‌سازی") }
            OutlinedButton(onClick = { viewModel.reconstructTranscript(current) }, enabled = !isProcessing) { Text("بازسازی متن") }
            Button(
                onClick = { viewModel.exportPdf(context, current, includeTranscript = true) },
                colors = ButtonDefaults.buttonColors(containerColor = JaheshGoldPrimary, contentColor = JaheshDarkBackground)
            ) { Text("خروجی PDF") }
            OutlinedButton(onClick = { viewModel.exportPdf(context, current, includeTranscript = false) }) { Text("PDF بدون متن گفتار") }
        }

        TabRow(selectedTabIndex = if (showTranscript) 1 else 0, containerColor = JaheshDarkSurfaceCard) {
            Tab(selected = !showTranscript, onClick = { showTranscript = false }, text = { Text("جزوه") })
            Tab(selected = showTranscript, onClick = { showTranscript = true }, text = { Text("متن گفتار") })
        }
        if (showTranscript) {
            EditableSection(current.id, current.transcript, "متن گفتاری هنوز ثبت نشده است.", markdown = false) {
                viewModel.updateTranscript(current, it)
            }
        } else {
            EditableSection(current.id, current.notesMarkdown, "جزوه‌ای هنوز نوشته نشده است.", markdown = true) {
                viewModel.updateNotes(current, it)
            }
        }
    }
}

/** Play and pause the lecture's audio, with where it is. */
@Composable
private fun AudioPlayerRow(player: AudioPlayerManager, path: String) {
    val isPlaying by player.isPlaying.collectAsStateWithLifecycle()
    val position by player.positionMs.collectAsStateWithLifecycle()
    val duration by player.durationMs.collectAsStateWithLifecycle()
    Card(colors = CardDefaults.cardColors(containerColor = JaheshDarkSurfaceCard), shape = RoundedCornerShape(12.dp)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (isPlaying) player.pause() else player.play(path) }) {
                Text(if (isPlaying) "توقف پخش" else "پخش صوت")
            }
            Text("${formatDuration(position / 1000L)} / ${formatDuration(duration / 1000L)}", color = JaheshTextSecondaryDark)
        }
    }
}

/** Shows a text, or a field to edit it that saves through onSave. */
@Composable
private fun EditableSection(lectureId: Long, text: String, emptyText: String, markdown: Boolean, onSave: (String) -> Unit) {
    var editing by remember(lectureId, markdown) { mutableStateOf(false) }
    var draft by remember(lectureId, markdown) { mutableStateOf(text) }
    if (editing) {
        OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth(), minLines = 6)
        Row {
            TextButton(onClick = { onSave(draft); editing = false }) { Text("ذخیره") }
            TextButton(onClick = { editing = false }) { Text("انصراف") }
        }
    } else {
        TextButton(onClick = { draft = text; editing = true }) { Text("ویرایش") }
        when {
            text.isBlank() -> Text(emptyText, color = JaheshTextSecondaryDark)
            markdown -> MarkdownRenderer(text)
            else -> SelectionContainer { Text(text, lineHeight = 26.sp) }
        }
    }
}
