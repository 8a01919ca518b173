// Stand-in for the AI service that CloudflareAiService calls (token verify, the Whisper models and
// the text models, under /client/v4). It is not the real service and runs no model: Whisper
// answers with words computed from the WAV it receives (its length and loudness, nothing for
// silence), and a text model answers with the text of the messages it receives, reshaped.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.json.JSONObject
import kotlin.math.sqrt

class AiServiceStub(private val accountId: String, private val token: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give as the jahesh.ai.url system property. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/client/v4/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, JSONObject().put("success", false).put("errors", e.message.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/client/v4/")
        val body = exchange.requestBody.readBytes()
        val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer $token"
        val refused = JSONObject().put("success", false).put("errors", "Authentication error")
        if (path == "user/tokens/verify" && exchange.requestMethod == "GET") {
            if (!authorized) return reply(exchange, 401, refused)
            return reply(exchange, 200, JSONObject().put("success", true).put("result", JSONObject().put("status", "active")))
        }
        val run = Regex("accounts/([^/]+)/ai/run/(.+)").matchEntire(path)
            ?: return reply(exchange, 404, JSONObject().put("success", false))
        if (!authorized || run.groupValues[1] != accountId) return reply(exchange, 401, refused)
        val result = if (run.groupValues[2].contains("whisper")) {
            val isJson = exchange.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")
            val audio = if (isJson) Base64.getDecoder().decode(JSONObject(String(body)).getString("audio")) else body
            JSONObject().put("text", describeAudio(audio))
        } else {
            JSONObject().put("response", answer(JSONObject(String(body))))
        }
        reply(exchange, 200, JSONObject().put("success", true).put("result", result))
    }

    /** Words from the audio itself: how long it is and how loud, or nothing for silence. */
    private fun describeAudio(wav: ByteArray): String {
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        while (pos + 8 <= wav.size && String(wav, pos, 4) != "data") pos += 8 + buffer.getInt(pos + 4)
        if (pos + 8 > wav.size) return ""
        val sampleRate = buffer.getInt(24)
        val samples = (minOf(buffer.getInt(pos + 4), wav.size - pos - 8) / 2)
        if (samples == 0) return ""
        var sum = 0.0
        for (i in 0 until samples) {
            val s = buffer.getShort(pos + 8 + i * 2).toDouble()
            sum += s * s
        }
        val loudness = (sqrt(sum / samples) * 100 / Short.MAX_VALUE).toInt()
        if (loudness < 1) return ""
        val seconds = samples / sampleRate
        return "استاد در این بخش $seconds ثانیه درباره مبحث درس صحبت کرد و بلندی صدا $loudness درصد بود."
    }

    /**
     * The quoted part of the last user message (or the whole message): as Markdown notes headed by
     * the message's first line when the system prompt asks for Markdown, as an answer when it asks
     * for one, and as it is otherwise (an edit that keeps the text).
     */
    private fun answer(request: JSONObject): String {
        val messages = request.getJSONArray("messages")
        val system = (0 until messages.length()).map { messages.getJSONObject(it) }
            .filter { it.getString("role") == "system" }.joinToString("\n") { it.getString("content") }
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }
            .last { it.getString("role") == "user" }.getString("content")
        val quoted = Regex("\"\"\"\\s*(.*?)\\s*\"\"\"", RegexOption.DOT_MATCHES_ALL).find(user)?.groupValues?.get(1) ?: user
        return when {
            system.contains("Markdown") -> {
                val points = quoted.split(Regex("[.!؟?\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
                "# ${user.lineSequence().first().trim()}\n\n## نکات کلیدی\n" + points.joinToString("\n") { "- $it" }
            }
            system.contains("پاسخ") -> "پاسخ به «${quoted.trim()}»: بر پایه مطالب همین جلسه توضیح داده می‌شود."
            else -> quoted.trim()
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
