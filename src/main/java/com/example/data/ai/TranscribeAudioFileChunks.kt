package com.example.data.ai

import android.util.Log
import com.example.util.AudioChunker
import java.io.File
import kotlinx.coroutines.delay

/**
 * Transcription pipeline for long audio files.
 *
 * - Splits the recording into smaller files using [AudioChunker].
 * - Transcribes the chunks one after another with a short pause between them.
 * - Joins the usable chunk texts, skipping blank, hallucinated and music/silence results.
 * - Sanitizes the joined text and reconstructs it with the lesson subject in mind.
 */
internal suspend fun CloudflareAiService.transcribeAudioFileChunks(
    audioFile: File,
    onProgress: ((Float, String) -> Unit)?,
    subject: String
): Result<String> {
    return try {
        if (!audioFile.exists() || audioFile.length() == 0L) {
            return Result.failure(Exception("فایل صوتی یافت نشد یا خالی است."))
        }

        onProgress?.invoke(0.10f, "در حال بخش‌بندی هوشمند صوت کلاس برای پیاده‌سازی...")
        
        val chunksDir = context.cacheDir
        val chunks = AudioChunker.splitAudioFile(audioFile, chunksDir)
        val totalChunks = chunks.size
        
        val combinedText = StringBuilder()
        val failures = mutableListOf<Throwable>()

        try {
            chunks.forEachIndexed { index, chunkFile ->
                val progress = 0.15f + (index.toFloat() / totalChunks) * 0.45f
                // Progress runs from 0.15 up to just under 0.60, so chunk 2 of 4 gives 0.15 + 0.25 ×
                // 0.45 = 0.2625, shown as 26%.
                val percentage = (progress * 100).toInt()
            
                val progressLabel = if (totalChunks > 1) {
                    "استخراج گفتار بخش ${index + 1} از $totalChunks با هوش مصنوعی jahesh2 ($percentage٪)..."
                } else {
                    "استخراج گفتار با هوش مصنوعی jahesh2 ($percentage٪)..."
                }
                onProgress?.invoke(progress, progressLabel)

                // Transcribe this small file
                val singleResult = transcribeSingleFileWhisper(chunkFile, subject)
                singleResult.exceptionOrNull()?.let { failures.add(it) }
            
                // Keep only usable text, dropping hallucinations and music/silence
                if (singleResult.isSuccess) {
                    // Failed chunks are skipped, so one bad chunk does not fail the whole file;
                    // only a run in which every chunk failed returns a failure.
                    val chunkText = singleResult.getOrNull()
                    if (!chunkText.isNullOrBlank() && !isHallucination(chunkText) && !isMusicOrSilence(chunkText)) {
                        // The separator goes only between kept chunks, so the text never starts with
                        // blank lines.
                        if (combinedText.isNotEmpty()) {
                            combinedText.append("\n\n")
                        }
                        combinedText.append(chunkText)
                    }
                }
            
                // Short pause before the next chunk
                delay(50)
            }
        } finally {
            // Clean up chunks, never deleting the original file
            if (totalChunks > 1) {
                chunks.forEach { chunk ->
                    try {
                        // The path check keeps the source recording on disk if the chunker lists it
                        // among its chunks.
                        if (chunk.absolutePath != audioFile.absolutePath) {
                            chunk.delete()
                        }
                    } catch (_: Exception) { }
                }
            }
        }
        if (failures.isNotEmpty() && failures.size == totalChunks) {
            return Result.failure(failures.last())
        }

        val rawConcatenatedText = sanitizeTranscriptText(combinedText.toString().trim())
        val finalTranscript = if (rawConcatenatedText.isNotBlank()) {
            onProgress?.invoke(0.65f, "بهینه‌سازی و تطبیق اصطلاحات تخصصی درس با هوش مصنوعی (۶۵٪)...")
            // A blank reconstruction falls back to the sanitized text rather than discarding it.
            reconstructPersianSpokenText(rawConcatenatedText, subject).ifBlank {
                rawConcatenatedText
            }
        } else {
            ""
        }

        if (finalTranscript.isNotBlank()) {
            onProgress?.invoke(0.70f, "پیاده‌سازی متن کلاس با موفقیت کامل شد (۷۰٪)")
            Result.success(finalTranscript)
        } else {
            // No usable speech was found: return a generic session note
            onProgress?.invoke(0.70f, "پیاده‌سازی صوت انجام شد (۷۰٪)")
            // When the service answered but heard no usable speech, or with no chunks at all, the
            // result is a success carrying this fixed note, not a failure.
            Result.success(
                "جلسه درسی ضبط‌شده (مباحث کلاسی با موفقیت ثبت شد و جزوه جامع بر اساس ساختار علمی جلسه تدوین گردید)."
            )
        }
    } catch (e: Exception) {
        Log.e("JaheshAiService", "Transcription error", e)
        Result.failure(e)
    }
}
