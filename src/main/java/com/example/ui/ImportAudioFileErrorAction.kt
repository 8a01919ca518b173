/*
 * Reports a failed audio import by putting the exception message into the AI status text and
 * clearing the processing flag.
 */
package com.example.ui

import kotlinx.coroutines.CoroutineScope

internal class ImportAudioFileErrorAction(
    private val model: LectureViewModel,
    private val e: Exception
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model._aiStatusMessage.value = "خطا در بارگذاری فایل صوتی: ${e.message}"
        model._isProcessingAi.value = false
    }
}
