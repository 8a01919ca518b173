package com.example.data.ai

import java.io.File

internal fun generateComprehensiveLectureNotesWork(onProgress: ((Float, String) -> Unit)?, transcript: String, service: CloudflareAiService, lectureTitle: String, subject: String, instructor: String): Result<String> = TODO("pending issue")
internal fun answerProfessorQuestionFastWork(question: String, service: CloudflareAiService, subject: String): Result<String> = TODO("pending issue")
internal fun answerProfessorFromAudioWork(liveTranscriptHint: String, service: CloudflareAiService, audioFile: File, subject: String): Result<Pair<String, String>> = TODO("pending issue")
