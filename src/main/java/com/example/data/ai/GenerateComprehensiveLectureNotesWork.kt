package com.example.data.ai

/**
 * Writes Persian Markdown study notes from a transcript with the text model the settings hold.
 * Progress moves from 0.80 to 0.95; an error answer or blank notes is a failure.
 */
internal fun generateComprehensiveLectureNotesWork(
    onProgress: ((Float, String) -> Unit)?,
    transcript: String,
    service: CloudflareAiService,
    lectureTitle: String,
    subject: String,
    instructor: String
): Result<String> {
    onProgress?.invoke(0.80f, "در حال نگارش جزوه جامع آکادمیک با هوش مصنوعی متنی (۸۰٪)...")
    val systemPrompt = """
        شما یک دستیار آموزشی دانشگاهی هستید که از متن گفتار کلاس، جزوه درسی جامع می‌نویسد.
        جزوه را به زبان فارسی و در قالب Markdown بنویسید: عنوان با #، بخش‌ها با ##، نکات با - و
        نکات امتحانی با >. فقط از مطالب همین متن استفاده کنید و چیزی از خود نسازید.
    """.trimIndent()
    val userContent = buildString {
        appendLine(lectureTitle)
        if (subject.isNotBlank()) appendLine("درس: $subject")
        if (instructor.isNotBlank()) appendLine("استاد: $instructor")
        append("متن گفتار کلاس:\n\"\"\"\n${transcript.trim()}\n\"\"\"")
    }
    val result = service.runTextModel(service.getTextModel(), systemPrompt, userContent, 4000)
        .map { service.sanitizeAcademicText(it) }
    val notes = result.getOrElse { return Result.failure(it) }
    if (notes.isBlank()) return Result.failure(Exception("جزوه‌ای از متن ساخته نشد."))
    onProgress?.invoke(0.95f, "جزوه نگارش شد؛ در حال ذخیره (۹۵٪)...")
    return Result.success(notes)
}
