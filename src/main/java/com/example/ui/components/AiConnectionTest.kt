/*
 * Saves the account, token and model from the given Compose states through the service, awaits a
 * connection check, then writes the outcome back into the flag and status states.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.ai.CloudflareAiService

suspend fun testAiConnection(
    aiService: CloudflareAiService,
    accountId: MutableState<String>,
    apiToken: MutableState<String>,
    selectedModel: MutableState<String>,
    isTesting: MutableState<Boolean>,
    isSuccess: MutableState<Boolean>,
    testStatus: MutableState<String>
) {
    // Store the entered values, then verify them against the service
    aiService.saveConfig(
        accountId = accountId.value,
        token = apiToken.value,
        model = selectedModel.value
    )
    
    val result = aiService.verifyConnection()
    // Cleared before branching, so the testing flag ends false on success and on failure alike.
    isTesting.value = false
    
    if (result.isSuccess) {
        isSuccess.value = true
        testStatus.value = result.getOrThrow()
    } else {
        isSuccess.value = false
        testStatus.value = "خطا در اتصال: ${result.exceptionOrNull()?.message}"
    }
}
