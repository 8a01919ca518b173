package com.example.data.ai

/**
 * A short Persian answer to a question typed during class, with the subject as context.
 */
internal fun answerProfessorQuestionFastWork(
    question: String,
    service: CloudflareAiService,
    subject: String
): Result<String> {
    if (question.isBlank()) return Result.failure(Exception("سوالی وارد نشده است."))
    val context = if (subject.isNotBlank()) " در درس «$subject»" else ""
    val systemPrompt = "شما دستیار دانشجو$context هستید. به پرسش استاد کوتاه، دقیق و به فارسی پاسخ دهید."
    return service.runTextModel(service.getTextModel(), systemPrompt, "پرسش استاد:\n\"\"\"\n${question.trim()}\n\"\"\"", 600)
}
