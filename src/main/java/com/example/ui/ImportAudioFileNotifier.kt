/*
 * Passes the imported lecture's id to the callback, on whatever dispatcher invoke runs.
 */
package com.example.ui

import kotlinx.coroutines.CoroutineScope

internal class ImportAudioFileNotifier(
    private val onImported: (Long) -> Unit,
    private val id: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onImported(id)
    }
}
