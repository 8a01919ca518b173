package com.example.data.ai

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One chat request to a text model of the AI service: a system prompt and one user message.
 * A non-2xx answer or an empty response is a failure carrying the reason.
 */
internal fun CloudflareAiService.runTextModel(
    model: String,
    systemPrompt: String,
    userContent: String,
    maxTokens: Int
): Result<String> = try {
    val payload = JSONObject()
        .put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", systemPrompt))
            .put(JSONObject().put("role", "user").put("content", userContent)))
        .put("temperature", 0.2)
        .put("max_tokens", maxTokens)
    val request = Request.Builder()
        .url("${CloudflareAiService.API_BASE}/client/v4/accounts/${getAccountId()}/ai/run/$model")
        .header("Authorization", "Bearer ${getApiToken()}")
        .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    client.newCall(request).execute().use { response ->
        val body = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            Result.failure(Exception("خطای سرور هوش مصنوعی: کد ${response.code}"))
        } else {
            val text = JSONObject(body).optJSONObject("result")?.optString("response", "") ?: ""
            if (text.isBlank()) Result.failure(Exception("پاسخی از مدل متنی دریافت نشد.")) else Result.success(text.trim())
        }
    }
} catch (e: Exception) {
    Result.failure(e)
}
