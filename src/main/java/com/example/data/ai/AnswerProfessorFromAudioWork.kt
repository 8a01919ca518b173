package com.example.data.ai

import java.io.File

/**
 * Hears the professor's question in the last seconds of audio through Whisper, or takes the live
 * speech text when Whisper hears nothing, then answers it. The pair is question and answer.
 */
internal fun answerProfessorFromAudioWork(
    liveTranscriptHint: String,
    service: CloudflareAiService,
    audioFile: File,
    subject: String
): Result<Pair<String, String>> {
    val heard = if (audioFile.exists() && audioFile.length() > 0L) {
        service.transcribeSingleFileWhisper(audioFile, subject).getOrNull().orEmpty()
    } else {
        ""
    }
    val question = heard.ifBlank { liveTranscriptHint }.trim()
    if (question.isBlank()) return Result.failure(Exception("سوالی از صدای کلاس شنیده نشد."))
    return answerProfessorQuestionFastWork(question, service, subject).map { question to it }
}
