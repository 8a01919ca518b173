/*
 * Backs the lecture screens: it holds the filtered lecture list and the selected lecture, drives
 * live recording, and runs the AI steps that turn audio or typed text into a transcript and notes.
 * Every AI path follows the same pattern: write an intermediate status to the repository, call
 * aiService with a progress callback, then save a final status. The three shared flows
 * _isProcessingAi, _aiStatusMessage and _aiProgressPercent are written by whichever path is
 * running, and the UI reads them. Recording calls must come in order: startRecording sets
 * _activeRecordingFile, pause and resume act on the running session, and stopAndSaveRecording
 * reads that file to create the row.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ai.CloudflareAiService
import com.example.data.auth.JaheshAuthManager
import com.example.data.auth.JaheshAuthSession
import com.example.data.local.AppDatabase
import com.example.data.model.LectureSession
import com.example.data.repository.LectureRepository
import com.example.util.AudioPlayerManager
import com.example.util.AudioRecorderManager
import com.example.util.GoogleLiveSpeechManager
import com.example.util.PdfExporter
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * All helpers are built once from the Application context and live as long as the ViewModel.
 * onCleared stops the player, the recorder and the live speech manager.
 */
class LectureViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getDatabase(application)
    internal val repository = LectureRepository(database.lectureDao())
    /**
     * authSession below reads this manager's session flow directly, so login state is not copied
     * here.
     */
    val authManager = JaheshAuthManager(application)
    val aiService = CloudflareAiService(application)
    val recorderManager = AudioRecorderManager(application)
    val playerManager = AudioPlayerManager(application)
    val googleSpeechManager = GoogleLiveSpeechManager(application)

    val authSession: StateFlow<JaheshAuthSession> = authManager.session

    /**
     * The session check runs in viewModelScope, so it is cancelled if the ViewModel is cleared
     * before the check finishes.
     */
    init {
        viewModelScope.launch {
            authManager.verifyExistingSession()
        }
    }

    fun logout() {
        authManager.logout()
    }

    // Search & Filter State
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * The lectures filter recognises "FAVORITES", "COMPLETED", "PROCESSING" and "FAILED". Any
     * other string, including the initial "ALL", lets every lecture through.
     */
    private val _selectedFilter = MutableStateFlow("ALL")
    val selectedFilter: StateFlow<String> = _selectedFilter.asStateFlow()

    /**
     * A null value means nothing is selected. selectedLecture resolves this id against the current
     * list.
     */
    private val _selectedLectureId = MutableStateFlow<Long?>(null)
    val selectedLectureId: StateFlow<Long?> = _selectedLectureId.asStateFlow()

    // Processing Flow / State
    internal val _isProcessingAi = MutableStateFlow(false)
    val isProcessingAi: StateFlow<Boolean> = _isProcessingAi.asStateFlow()

    internal val _aiStatusMessage = MutableStateFlow<String?>(null)
    val aiStatusMessage: StateFlow<String?> = _aiStatusMessage.asStateFlow()

    /**
     * Progress is a fraction from 0 to 1 and matches the percentage in the status text; for
     * example, 0.75f goes with the "(75%)" message.
     */
    private val _aiProgressPercent = MutableStateFlow(0f)
    val aiProgressPercent: StateFlow<Float> = _aiProgressPercent.asStateFlow()

    // Track active recording file output
    internal val _activeRecordingFile = MutableStateFlow<File?>(null)

    /**
     * The filter is recomputed whenever the database list, the query or the filter emits. A blank
     * query matches everything; otherwise a case-insensitive substring of the title, subject or
     * instructor must match. For example, "phys" matches the title "Physics I".
     * WhileSubscribed(5000) keeps the database flow alive for 5 seconds after the last collector
     * leaves, and the list starts empty.
     */
    val lectures: StateFlow<List<LectureSession>> = combine(
        repository.getAllLectures(),
        _searchQuery,
        _selectedFilter
    ) { lecturesList, query, filter ->
        lecturesList.filter { lecture ->
            val matchesQuery = query.isBlank() ||
                    lecture.title.contains(query, ignoreCase = true) ||
                    lecture.subject.contains(query, ignoreCase = true) ||
                    lecture.instructor.contains(query, ignoreCase = true)

            // "PROCESSING" covers three statuses, including TRANSCRIBED, which is the state a
            // lecture is left in after note generation fails.
            val matchesFilter = when (filter) {
                "FAVORITES" -> lecture.isFavorite
                "COMPLETED" -> lecture.status == "COMPLETED"
                "PROCESSING" -> lecture.status == "TRANSCRIBING" || lecture.status == "GENERATING_NOTES" || lecture.status == "TRANSCRIBED"
                "FAILED" -> lecture.status == "FAILED"
                else -> true
            }

            matchesQuery && matchesFilter
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This collects getAllLectures separately from lectures. The result is null when no id is
     * selected, or when the selected row is no longer in the list, for example after
     * deleteLecture.
     */
    val selectedLecture: StateFlow<LectureSession?> = combine(
        repository.getAllLectures(),
        _selectedLectureId
    ) { lecturesList, id ->
        lecturesList.find { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Any string is accepted; its meaning comes from the when block in lectures.
     */
    fun setFilter(filter: String) {
        _selectedFilter.value = filter
    }

    fun selectLecture(id: Long?) {
        _selectedLectureId.value = id
    }

    // --- Live Recording Controls ---
    var activeRecordingSubject: String = ""
    /**
     * Both fields hold trimmed user input and may be empty. The subject is the default argument
     * for answerProfessorQuestionFromLiveAudio.
     */
    var activeRecordingTitle: String = ""

    fun startRecording(title: String, subject: String, instructor: String): Boolean {
        val context = getApplication<Application>()
        // Recordings and imported files share this folder in internal storage, so they are private
        // to the app.
        val dir = File(context.filesDir, "recordings")
        if (!dir.exists()) dir.mkdirs()

        val timestamp = System.currentTimeMillis()
        // The millisecond timestamp gives each recording a separate name of the form
        // rec_<millis>.wav.
        val outputFile = File(dir, "rec_$timestamp.wav")
        _activeRecordingFile.value = outputFile

        activeRecordingSubject = subject.trim()
        activeRecordingTitle = title.trim()

        // The title is resolved in this order: the trimmed title, then a subject-based default,
        // then a generic default. Only the recorder receives it; activeRecordingTitle keeps the
        // plain trimmed title.
        val cleanTitle = if (title.isNotBlank()) title.trim() else if (subject.isNotBlank()) "جلسه درس ${subject.trim()}" else "جلسه درس دانشگاهی"
        val success = recorderManager.startRecording(outputFile, cleanTitle)
        // Live speech starts only after the recorder starts. On failure the file reference is
        // cleared, so a later stopAndSaveRecording returns without inserting a row.
        if (success) {
            googleSpeechManager.start() // Wake up live mic streams
        } else {
            _activeRecordingFile.value = null
        }
        return success
    }

    /**
     * The picked audio is copied into app storage and inserted as a TRANSCRIBING row, its id goes
     * to onImported on the main thread, and then processAudioWithAi is started. processAudioWithAi
     * launches its own coroutine, so this try block covers only the copy and the insert.
     */
    fun importAudioFile(
        uri: Uri,
        title: String,
        subject: String,
        instructor: String,
        onImported: (Long) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>()
                // MutableStateFlow values can be set from the IO thread; collectors receive them
                // on their own dispatcher.
                _isProcessingAi.value = true
                _aiProgressPercent.value = 0.05f
                _aiStatusMessage.value = "در حال کپی و آماده‌سازی فایل صوتی بارگذاری‌شده..."

                val dir = File(context.filesDir, "recordings")
                // The row is saved with audioFileSize from destFile.length(). If the resolver returns
                // no stream, nothing is copied and File.length() reports 0, but the row is still
                // inserted and processed.
                if (!dir.exists()) dir.mkdirs()
                val timestamp = System.currentTimeMillis()
                // The copy is always named with an .m4a extension, whatever format the source
                // actually has.
                val destFile = File(dir, "imported_$timestamp.m4a")

                // Both use blocks close their streams even if copyTo throws; the exception then
                // reaches the catch below.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(destFile).use { output ->
                        input.copyTo(output)
                    }
                }

                val cleanTitle = if (title.isNotBlank()) title.trim() else "فایل صوتی بارگذاری‌شده"
                // durationSeconds is 0 because the imported audio is never measured.
                val newLecture = LectureSession(
                    title = cleanTitle,
                    subject = subject.trim(),
                    instructor = instructor.trim(),
                    createdAt = System.currentTimeMillis(),
                    durationSeconds = 0L,
                    audioPath = destFile.absolutePath,
                    audioFileSize = destFile.length(),
                    status = "TRANSCRIBING"
                )

                val id = repository.insertLecture(newLecture)
                // The callback runs on Main so the UI can navigate to the new id. Processing
                // begins only after the callback returns.
                withContext(Dispatchers.Main) {
                    onImported(id)
                }

                // Auto process imported file instantly!
                processAudioWithAi(id, destFile, cleanTitle, subject, instructor)

            } catch (e: Exception) {
                // This catches failures in resolving, copying or inserting. The user sees
                // e.message in the status line and the processing flag is cleared.
                Log.e("LectureViewModel", "Failed to import audio file", e)
                withContext(Dispatchers.Main) {
                    _isProcessingAi.value = false
                    _aiStatusMessage.value = "خطا در بارگذاری فایل صوتی: ${e.message}"
                }
            }
        }
    }

    /**
     * This creates a lecture with no audio. The typed text becomes the transcript, and the row
     * starts in GENERATING_NOTES because transcription is skipped.
     */
    fun createLectureFromText(
        title: String,
        subject: String,
        instructor: String,
        customText: String,
        onCreated: (Long) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cleanTitle = if (title.isNotBlank()) title.trim() else "جزوه دستی / متن درسی جدید"
                val newLecture = LectureSession(
                    title = cleanTitle,
                    subject = subject.trim(),
                    instructor = instructor.trim(),
                    createdAt = System.currentTimeMillis(),
                    durationSeconds = 0L,
                    transcript = customText,
                    notesMarkdown = "",
                    status = "GENERATING_NOTES"
                )

                // The id returned here is reused through copy(id = id) on the later save, so the
                // result is stored for the same lecture that onCreated reported.
                val id = repository.insertLecture(newLecture)
                withContext(Dispatchers.Main) {
                    onCreated(id)
                }

                // Immediately generate notes from the entered text
                _isProcessingAi.value = true
                // 0.15f is only a starting value; the aiService callback replaces it as notes are
                // written.
                _aiProgressPercent.value = 0.15f
                _aiStatusMessage.value = "در حال نگارش جزوه جامع آکادمیک با هوش مصنوعی متنی jahesh (۷۵٪)..."

                val result = aiService.generateComprehensiveLectureNotes(
                    transcript = customText,
                    lectureTitle = cleanTitle,
                    subject = subject.trim(),
                    instructor = instructor.trim()
                ) { progress, msg ->
                    _aiProgressPercent.value = progress
                    _aiStatusMessage.value = msg
                }

                // On success the notes are saved with status COMPLETED. On failure the status
                // becomes TRANSCRIBED with empty notes, and the typed text stays stored as the
                // transcript.
                if (result.isSuccess) {
                    repository.insertLecture(newLecture.copy(id = id, notesMarkdown = result.getOrThrow(), status = "COMPLETED"))
                    _aiProgressPercent.value = 1.0f
                    _aiStatusMessage.value = "جزوه آکادمیک با موفقیت نگارش شد! (۱۰۰٪)"
                } else {
                    repository.insertLecture(newLecture.copy(id = id, notesMarkdown = "", status = "TRANSCRIBED"))
                    _aiStatusMessage.value = "خطا در تولید جزوه: ${result.exceptionOrNull()?.message}"
                }
                _isProcessingAi.value = false

            } catch (e: Exception) {
                // Failures in the insert or inside aiService end up here and clear the processing
                // flag.
                _isProcessingAi.value = false
                _aiStatusMessage.value = "خطا در ثبت متن دستی: ${e.message}"
            }
        }
    }

    /**
     * The recorder and the live speech manager are paused and resumed together, so their timelines
     * stay in step.
     */
    fun pauseRecording() {
        recorderManager.pauseRecording()
        googleSpeechManager.pause()
    }

    fun resumeRecording() {
        recorderManager.resumeRecording()
        googleSpeechManager.resume()
    }

    /**
     * Extract the last 12 seconds of audio from the microphone buffer and ask the AI what the professor just said!
     */
    suspend fun answerProfessorQuestionFromLiveAudio(subject: String = activeRecordingSubject): Result<Pair<String, String>> {
        // The audio window (12 s) and the speech-text window (15 s) differ, and both go to
        // aiService together. The default subject is read when the call is made, so it follows the
        // latest startRecording. The caller must be in a coroutine; the work runs on IO.
        return withContext(Dispatchers.IO) {
            val context = getApplication<Application>()
            // The fixed cache name means each question overwrites the previous extract.
            val cacheFile = File(context.cacheDir, "live_question_12s.wav")
            val extractedFile = recorderManager.extractLastSecondsWav(durationSecs = 12, outputFile = cacheFile)

            // Fetch the live speech text transcript from the last 15 seconds
            val liveSpeechText = googleSpeechManager.getLastSecondsSpeech(15).trim()

            aiService.answerProfessorFromAudio(extractedFile, subject, liveSpeechText)
        }
    }

    /**
     * Both managers are stopped right away on the calling thread, before the file check. If no
     * file is being tracked, nothing is saved and onSaved is never called.
     */
    fun stopAndSaveRecording(
        title: String,
        subject: String,
        instructor: String,
        autoProcessAi: Boolean = true,
        onSaved: (Long) -> Unit
    ) {
        // stopRecording returns the recorded length in seconds, and the speech manager's stop
        // returns the accumulated live text.
        val durationSeconds = recorderManager.stopRecording()
        val liveTranscript = googleSpeechManager.stop()

        val file = _activeRecordingFile.value ?: return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The fallback inserts the subject untrimmed, unlike the subject field, which is
                // stored trimmed.
                val cleanTitle = if (title.isNotBlank()) title.trim() else "جلسه جدید درس $subject"

                // The row starts with the live transcript. ifBlank turns whitespace-only text into
                // an empty string, so later blank checks treat it as having no transcript.
                val newLecture = LectureSession(
                    title = cleanTitle,
                    subject = subject.trim(),
                    instructor = instructor.trim(),
                    createdAt = System.currentTimeMillis(),
                    durationSeconds = durationSeconds,
                    audioPath = file.absolutePath,
                    audioFileSize = file.length(),
                    status = "TRANSCRIBING",
                    transcript = liveTranscript.ifBlank { "" } // Pre-fill instant live text transcript!
                )

                val id = repository.insertLecture(newLecture)
                withContext(Dispatchers.Main) {
                    onSaved(id)
                }

                // With auto-processing off, the row is set to TRANSCRIBED even when the live
                // transcript is empty.
                if (autoProcessAi) {
                    processAudioWithAi(id, file, cleanTitle, subject, instructor)
                } else {
                    // Update database status to TRANSCRIBED so user can trigger it manually later
                    repository.updateLecture(newLecture.copy(id = id, status = "TRANSCRIBED"))
                }

            } catch (e: Exception) {
                // Failures here are only logged; no status message is shown.
                Log.e("LectureViewModel", "Failed to save stopped recording", e)
            }
        }
    }

    // --- AI Transcription & Notes Generation Pipelines ---

    fun processAudioWithAi(
        lectureId: Long,
        audioFile: File,
        title: String,
        subject: String,
        instructor: String
    ) {
        // This is the full pipeline: TRANSCRIBING, then GENERATING_NOTES, then COMPLETED. It ends
        // in TRANSCRIBED if notes fail and in FAILED if transcription fails. Progress goes 0.05,
        // then callback values, then 0.75, then callback values, then 1.0. The title, subject and
        // instructor passed in are what the AI receives; the row's own values are not used.
        viewModelScope.launch(Dispatchers.IO) {
            _isProcessingAi.value = true
            _aiProgressPercent.value = 0.05f
            _aiStatusMessage.value = "در حال آماده‌سازی صوت و اتصال به هوش مصنوعی (۵٪)..."

            // The row is re-read so later copies keep fields such as favorite and duration. If the
            // id no longer exists, the coroutine ends here.
            val currentLecture = repository.getLectureByIdSync(lectureId) ?: return@launch

            // 1. Update status to TRANSCRIBING
            repository.updateLecture(currentLecture.copy(status = "TRANSCRIBING"))

            // 2. Start Transcription Workflow
            val transcriptResult = aiService.transcribeAudioFile(
                audioFile = audioFile,
                subject = subject
            ) { progress, msg ->
                _aiProgressPercent.value = progress
                _aiStatusMessage.value = msg
            }

            // A successful transcription replaces any live transcript already stored in the row.
            if (transcriptResult.isSuccess) {
                val transcript = transcriptResult.getOrThrow()

                // Save transcript directly to database!
                val transcribedLecture = currentLecture.copy(
                    transcript = transcript,
                    status = "GENERATING_NOTES"
                )
                // The transcript is saved before notes are generated, so it survives a notes
                // failure.
                repository.updateLecture(transcribedLecture)

                _aiProgressPercent.value = 0.75f
                _aiStatusMessage.value = "در حال نگارش جزوه جامع و آکادمیک با هوش مصنوعی (۷۵٪)..."

                // 3. Generate Notes from the transcript
                val notesResult = aiService.generateComprehensiveLectureNotes(
                    transcript = transcript,
                    lectureTitle = title,
                    subject = subject,
                    instructor = instructor
                ) { progress, msg ->
                    _aiProgressPercent.value = progress
                    _aiStatusMessage.value = msg
                }

                // The final save builds on transcribedLecture, so the new transcript and the notes
                // are written together.
                if (notesResult.isSuccess) {
                    val generatedNotes = notesResult.getOrThrow()

                    // Update final database entry with transcript & notes
                    repository.updateLecture(
                        transcribedLecture.copy(
                            notesMarkdown = generatedNotes,
                            status = "COMPLETED"
                        )
                    )
                    _aiProgressPercent.value = 1.0f
                    _aiStatusMessage.value = "جزوه دانشگاهی با موفقیت آماده شد! (۱۰۰٪)"
                } else {
                    // Notes generation failed, but we keep the transcript!
                    repository.updateLecture(
                        transcribedLecture.copy(status = "TRANSCRIBED")
                    )
                    _aiStatusMessage.value = "خطا در تدوین جزوه: ${notesResult.exceptionOrNull()?.message}"
                }

            } else {
                // Failed Transcription
                repository.updateLecture(currentLecture.copy(status = "FAILED"))
                // The FAILED copy comes from currentLecture, so any earlier transcript stays in
                // place.
                _aiStatusMessage.value = "خطا در پیاده‌سازی صوت: ${transcriptResult.exceptionOrNull()?.message}"
            }

            _isProcessingAi.value = false
        }
    }

    /**
     * The routing is as follows. For example, if audioPath points to a 0-byte file and the
     * transcript is "intro", only the notes pass runs. If there is no usable audio and no
     * transcript, only a message is set.
     */
    fun processOrReprocessLecture(lecture: LectureSession) {
        // If audio file exists, run the full pipeline again.
        // If transcript is already there, do a "Regenerate Notes" only pass.
        val audioPath = lecture.audioPath
        // The audio is used only if the path is set, the file exists and it has at least one byte.
        if (audioPath != null && File(audioPath).exists() && File(audioPath).length() > 0L) {
            processAudioWithAi(
                lectureId = lecture.id,
                audioFile = File(audioPath),
                title = lecture.title,
                subject = lecture.subject,
                instructor = lecture.instructor
            )
        } else if (lecture.transcript.isNotBlank()) {
            // Already transcribed, generate notes from the transcript directly!
            generateNotesForLecture(lecture)
        } else {
            _aiStatusMessage.value = "فایل صوتی یافت نشد یا خالی است."
        }
    }

    /**
     * Every save copies the lecture passed in, so any changes made to the stored row after that
     * lecture was read are overwritten.
     */
    fun generateNotesForLecture(lecture: LectureSession) {
        if (lecture.transcript.isBlank()) {
            _aiStatusMessage.value = "متن صوت موجود نیست. ابتدا باید صوت پیاده‌سازی شود."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _isProcessingAi.value = true
            _aiProgressPercent.value = 0.75f
            _aiStatusMessage.value = "در حال نگارش جزوه درسی جامع با هوش مصنوعی (۷۵٪)..."

            // Update status to generate
            repository.updateLecture(lecture.copy(status = "GENERATING_NOTES"))

            val notesResult = aiService.generateComprehensiveLectureNotes(
                transcript = lecture.transcript,
                lectureTitle = lecture.title,
                subject = lecture.subject,
                instructor = lecture.instructor
            ) { progress, msg ->
                _aiProgressPercent.value = progress
                _aiStatusMessage.value = msg
            }

            if (notesResult.isSuccess) {
                val generatedNotes = notesResult.getOrThrow()
                repository.updateLecture(
                    lecture.copy(
                        notesMarkdown = generatedNotes,
                        status = "COMPLETED"
                    )
                )
                _aiProgressPercent.value = 1.0f
                _aiStatusMessage.value = "جزوه با موفقیت به‌روزرسانی شد! (۱۰۰٪)"
            } else {
                // After a failure the status returns to TRANSCRIBED and the existing notes are
                // left as they were in the passed lecture.
                repository.updateLecture(lecture.copy(status = "TRANSCRIBED"))
                _aiStatusMessage.value = "خطا در تولید جزوه: ${notesResult.exceptionOrNull()?.message}"
            }

            _isProcessingAi.value = false
        }
    }

    /**
     * This transcribes without writing notes; success ends in TRANSCRIBED, not COMPLETED. A null
     * path returns silently, while a missing file shows a message. The file's length is not
     * checked here.
     */
    fun transcribeOnly(lecture: LectureSession) {
        val audioPath = lecture.audioPath ?: return
        val audioFile = File(audioPath)
        if (!audioFile.exists()) {
            _aiStatusMessage.value = "فایل صوتی یافت نشد."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _isProcessingAi.value = true
            _aiProgressPercent.value = 0.05f
            _aiStatusMessage.value = "در حال پیاده‌سازی صوت جلسه با هوش مصنوعی jahesh2 (۵٪)..."

            repository.updateLecture(lecture.copy(status = "TRANSCRIBING"))

            val transcriptResult = aiService.transcribeAudioFile(
                audioFile = audioFile,
                subject = lecture.subject
            ) { progress, msg ->
                _aiProgressPercent.value = progress
                _aiStatusMessage.value = msg
            }

            if (transcriptResult.isSuccess) {
                val transcript = transcriptResult.getOrThrow()
                // The new transcript replaces the old one; notesMarkdown keeps the snapshot's
                // value.
                repository.updateLecture(lecture.copy(transcript = transcript, status = "TRANSCRIBED"))
                _aiProgressPercent.value = 1.0f
                _aiStatusMessage.value = "صوت جلسه با موفقیت به متن تبدیل شد! (۱۰۰٪)"
            } else {
                // A failed transcription sets the row to FAILED even if it held a transcript
                // before; the transcript text itself is kept.
                repository.updateLecture(lecture.copy(status = "FAILED"))
                _aiStatusMessage.value = "خطا در استخراج صوت: ${transcriptResult.exceptionOrNull()?.message}"
            }
            _isProcessingAi.value = false
        }
    }

    /**
     * This rewrites the stored transcript through aiService. The status is never changed, and a
     * blank reply counts as failure, since this call returns a plain String and not a Result.
     */
    fun reconstructTranscript(lecture: LectureSession) {
        if (lecture.transcript.isBlank()) {
            _aiStatusMessage.value = "متن صوت موجود نیست."
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _isProcessingAi.value = true
            _aiProgressPercent.value = 0.40f
            _aiStatusMessage.value = "هوش مصنوعی در حال تصحیح و بازسازی آوایی گفتار فارسی (۴۰٪)..."

            val reconstructed = aiService.reconstructPersianSpokenText(lecture.transcript)
            if (reconstructed.isNotBlank()) {
                // Only the transcript changes; the other fields come from the passed snapshot.
                repository.updateLecture(lecture.copy(transcript = reconstructed))
                _aiProgressPercent.value = 1.0f
                _aiStatusMessage.value = "متن گفتار با موفقیت به فارسی روان بازسازی شد! (۱۰۰٪)"
            } else {
                _aiStatusMessage.value = "امکان بازسازی متن وجود نداشت."
            }
            _isProcessingAi.value = false
        }
    }

    /**
     * This writes the whole snapshot back with new notes, so fields changed in the database since
     * the snapshot was read are overwritten.
     */
    fun updateNotes(lecture: LectureSession, newNotes: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateLecture(lecture.copy(notesMarkdown = newNotes))
        }
    }

    /**
     * As with updateNotes, the rest of the row comes from the passed lecture.
     */
    fun updateTranscript(lecture: LectureSession, newTranscript: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateLecture(lecture.copy(transcript = newTranscript))
        }
    }

    /**
     * The repository decides how the flag is flipped; nothing here reads the current favorite
     * value.
     */
    fun toggleFavorite(lecture: LectureSession) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.toggleFavorite(lecture)
        }
    }

    /**
     * Playback is stopped whatever lecture is playing, and the selection is cleared only if it
     * pointed at the deleted lecture.
     */
    fun deleteLecture(lecture: LectureSession) {
        viewModelScope.launch(Dispatchers.IO) {
            playerManager.stop()
            repository.deleteLecture(lecture)
            if (_selectedLectureId.value == lecture.id) {
                _selectedLectureId.value = null
            }
        }
    }

    fun exportPdf(context: Context, lecture: LectureSession, includeTranscript: Boolean = true) {
        // This launches on viewModelScope's default Main dispatcher and uses the caller's context
        // for both building and sharing the file. It reports only through the status message; the
        // processing flag and progress are left unchanged.
        viewModelScope.launch {
            _aiStatusMessage.value = "در حال ساخت سند PDF..."
            val result = PdfExporter.generateLecturePdf(context, lecture, includeTranscript)
            if (result.isSuccess) {
                val file = result.getOrThrow()
                PdfExporter.sharePdf(context, file, lecture.title)
                _aiStatusMessage.value = "فایل PDF با موفقیت آماده و ارسال شد."
            } else {
                _aiStatusMessage.value = "خطا در ساخت PDF: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /**
     * Clearing the message to null hides the status line, since null is the flow's "no message"
     * state.
     */
    fun clearStatusMessage() {
        _aiStatusMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Playback is stopped first, before the recorder and live speech are stopped.
        playerManager.stop()
        // The recorder and live speech are stopped here so neither continues after the ViewModel
        // is gone.
        recorderManager.stopRecording()
        googleSpeechManager.stop()
    }
}
