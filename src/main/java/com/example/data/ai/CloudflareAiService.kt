/*
 * Calls the Cloudflare Workers AI REST API with blocking OkHttp requests and JSON built with
 * org.json. Credentials come first from SharedPreferences, then from a BuildConfig field read by
 * reflection, then from a built-in constant. Audio goes through transcribeSingleFileWhisper, which
 * tries two Whisper models with two upload forms each. Its output and the chat-model output of
 * reconstructPersianSpokenText are screened by isHallucination and isMusicOrSilence. The suspend
 * entry points switch to Dispatchers.IO and pass this instance to separate work functions, so the
 * client, context and filters are internal for reuse within the module.
 */
package com.example.data.ai

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.example.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request method reads credentials and the base URL again on every call, so a saveConfig or
 * system-property change applies to the next request without rebuilding the service.
 */
class CloudflareAiService(internal val context: Context) {

    /**
     * This single client serves every request in the class. It allows 90 s to connect and 180 s to
     * read or write, which covers large base64 audio bodies and slow model replies.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(90, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Private app-local store written by saveConfig and read by every credential getter.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "JaheshAiService"
        const val PREFS_NAME = "jahesh_ai_prefs"
        const val KEY_ACCOUNT_ID = "cf_account_id"
        const val KEY_API_TOKEN = "cf_api_token"
        const val KEY_TEXT_MODEL = "cf_text_model"

        // Default configured model
        const val DEFAULT_TEXT_MODEL = "@cf/meta/llama-3.1-8b-instruct"
        const val MODEL_LLAMA_8B = "@cf/meta/llama-3.1-8b-instruct"
        const val MODEL_DEEPSEEK_32B = "@cf/deepseek-ai/deepseek-r1-distill-qwen-32b"
        const val MODEL_LLAMA_70B = "@cf/meta/llama-3.3-70b-instruct-fp8-fast"

        // Whisper models for Speech-to-Text
        const val WHISPER_MODEL_LARGE = "@cf/openai/whisper-large-v3-turbo"
        const val WHISPER_MODEL_STANDARD = "@cf/openai/whisper"

        // Default credentials
        const val DEFAULT_ACCOUNT_ID = "YOUR_CLOUDFLARE_ACCOUNT_ID"
        const val DEFAULT_API_TOKEN = "YOUR_CLOUDFLARE_API_TOKEN"
        const val DEFAULT_GEMINI_KEY = "YOUR_GEMINI_API_KEY"
        const val KEY_GEMINI_KEY = "cf_gemini_key"

        // The jahesh.ai.url system property, read at each call, points the AI service elsewhere
        // (tests, start).
        val API_BASE: String get() = System.getProperty("jahesh.ai.url") ?: "https://api.cloudflare.com"
    }

    /**
     * Resolves in three steps: a non-blank saved value, else a non-blank BuildConfig field, else
     * DEFAULT_ACCOUNT_ID. A blank string saved through saveConfig therefore falls through to the
     * next source.
     */
    fun getAccountId(): String {
        val saved = prefs.getString(KEY_ACCOUNT_ID, null)
        if (!saved.isNullOrBlank()) return saved
        return try {
            // The field is looked up by name, so a build without CLOUDFLARE_ACCOUNT_ID throws
            // NoSuchFieldException at run time and lands in the catch instead of failing to
            // compile.
            val buildConfigId = BuildConfig::class.java.getField("CLOUDFLARE_ACCOUNT_ID").get(null) as? String
            if (!buildConfigId.isNullOrBlank()) buildConfigId else DEFAULT_ACCOUNT_ID
        } catch (e: Exception) {
            DEFAULT_ACCOUNT_ID
        }
    }

    /**
     * Same three-step resolution as getAccountId, reading the CLOUDFLARE_API_TOKEN field.
     */
    fun getApiToken(): String {
        val saved = prefs.getString(KEY_API_TOKEN, null)
        if (!saved.isNullOrBlank()) return saved
        return try {
            val buildConfigToken = BuildConfig::class.java.getField("CLOUDFLARE_API_TOKEN").get(null) as? String
            if (!buildConfigToken.isNullOrBlank()) buildConfigToken else DEFAULT_API_TOKEN
        } catch (e: Exception) {
            DEFAULT_API_TOKEN
        }
    }

    fun getGeminiApiKey(): String {
        val saved = prefs.getString(KEY_GEMINI_KEY, null)
        if (!saved.isNullOrBlank()) return saved
        return try {
            val buildConfigKey = BuildConfig::class.java.getField("GEMINI_API_KEY").get(null) as? String
            // A BuildConfig value equal to "default_key" is treated as unset, just like a blank
            // one.
            if (!buildConfigKey.isNullOrBlank() && buildConfigKey != "default_key") buildConfigKey else DEFAULT_GEMINI_KEY
        } catch (e: Exception) {
            DEFAULT_GEMINI_KEY
        }
    }

    /**
     * Unlike the credential getters, a blank model string that was saved is returned as is. Only a
     * missing key yields DEFAULT_TEXT_MODEL.
     */
    fun getTextModel(): String {
        return prefs.getString(KEY_TEXT_MODEL, DEFAULT_TEXT_MODEL) ?: DEFAULT_TEXT_MODEL
    }

    /**
     * All three values are trimmed and written together. apply() persists asynchronously, but
     * later reads through prefs see the new values at once.
     */
    fun saveConfig(accountId: String, token: String, model: String) {
        prefs.edit()
            .putString(KEY_ACCOUNT_ID, accountId.trim())
            .putString(KEY_API_TOKEN, token.trim())
            .putString(KEY_TEXT_MODEL, model.trim())
            .apply()
    }

    // Verify Connection
    suspend fun verifyConnection(): Result<String> = withContext(Dispatchers.IO) {
        // Asks the token-verify endpoint whether the resolved token is valid. Success needs both
        // an HTTP 2xx and "success": true in the body. Network errors and malformed JSON become a
        // failed Result instead of being thrown.
        try {
            val token = getApiToken()

            val request = Request.Builder()
                .url("$API_BASE/client/v4/user/tokens/verify")
                .header("Authorization", "Bearer $token")
                .get()
                .build()

            // return@use ends only the lambda, so its Result becomes the value of the try
            // expression and the response is closed by use.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val json = JSONObject(body)
                    val success = json.optBoolean("success", false)
                    if (success) {
                        return@use Result.success("اتصال موفقیت‌آمیز بود! توکن فعال و آماده است.")
                    } else {
                        return@use Result.failure(Exception("خطا در تایید توکن: $body"))
                    }
                } else {
                    return@use Result.failure(Exception("خطای سرور Cloudflare: کد ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 1. Run Speech-to-Text (Whisper)
    suspend fun transcribeAudioFile(
        audioFile: File,
        subject: String = "",
        onProgress: ((Float, String) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Forwards to transcribeAudioFileChunks with this service as receiver. Note that the
        // argument order there puts onProgress before subject.
        transcribeAudioFileChunks(audioFile, onProgress, subject)
    }

    // Post-process to reconstruct and correct spoken Persian text using Llama 3.1 without adding new content
    fun reconstructPersianSpokenText(rawSpeechText: String, subject: String = ""): String {
        val trimmed = rawSpeechText.trim()
        // Blank input, or input the filters reject, yields an empty string without any network
        // call. This means "[Music]" returns "" rather than itself.
        if (trimmed.isBlank() || isHallucination(trimmed) || isMusicOrSilence(trimmed)) return ""
        // Runs a blocking request on the caller's thread. It is not wrapped in withContext, so
        // callers must already be off the main thread.
        return try {
            val accountId = getAccountId()
            val token = getApiToken()
            // Always uses MODEL_LLAMA_8B, whatever getTextModel holds.
            val textModel = MODEL_LLAMA_8B
            val url = "$API_BASE/client/v4/accounts/$accountId/ai/run/$textModel"

            val subjectContext = if (subject.isNotBlank()) {
                "این متن مربوط به کلاس درس «$subject» در دانشگاه است. اصطلاحات تخصصی و کلمات نامفهوم را متناسب با درس «$subject» اصلاح کن."
            } else {
                ""
            }

            val systemPrompt = """
                شما یک ویراستار متون گفتاری دانشگاهی زبان فارسی هستید.
                وظیفه شما اصلاح نگارشی، تصحیح کلمات ناقص صوتی و یکدست کردن متن ورودی است.
                $subjectContext
            
                قوانین الزامی:
                ۱. اگر کلمه، اصطلاح تخصصی یا نام علمی در گفتار صوتی ناقص پیاده شده، با توجه به موضوع درس آن را به نگارش صحیح و علمی تبدیل کن.
                ۲. فقط و فقط جملاتی را ویرایش کن که در متن ورودی وجود دارند و به هیچ وجه جملات جدید یا ساختگی اضافه نکن.
                ۳. به هیچ وجه کلمات متفرقه و توهمی تولید نکن.
                ۴. فقط متن فارسی ویرایش‌شده را بدون هیچ‌گونه توضیح اضافی برگردان.
            """.trimIndent()

            val messagesArray = JSONArray()
            val systemMessage = JSONObject()
            systemMessage.put("role", "system")
            systemMessage.put("content", systemPrompt)
            messagesArray.put(systemMessage)

            val userMessage = JSONObject()
            userMessage.put("role", "user")
            // The raw text is wrapped in triple quotes so the model sees where the text to edit
            // starts and ends.
            userMessage.put("content", "متن گفتار جهت ویراستاری:\n\"\"\"\n$trimmed\n\"\"\"")
            messagesArray.put(userMessage)

            val jsonPayload = JSONObject()
            jsonPayload.put("messages", messagesArray)
            // Temperature 0 keeps the edit as literal as the model allows. max_tokens caps the
            // reply length, so very long input may come back cut short.
            jsonPayload.put("temperature", 0.0)
            jsonPayload.put("max_tokens", 2500)

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = jsonPayload.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .post(requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                val responseBodyStr = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    val jsonResponse = JSONObject(responseBodyStr)
                    val resultObj = jsonResponse.optJSONObject("result")
                    val correctedText = resultObj?.optString("response", "") ?: ""
                    // The model's reply is used only when it is non-blank and passes both filters.
                    // A non-2xx status or a filtered reply returns the trimmed raw input instead.
                    if (correctedText.isNotBlank() && !isHallucination(correctedText) && !isMusicOrSilence(correctedText)) {
                        // Strips CJK ideographs from the reply. A reply made only of such
                        // characters therefore comes back empty rather than falling back to the
                        // raw text.
                        return@use sanitizeTranscriptText(correctedText)
                    }
                }
                return@use trimmed
            }
        } catch (e: Exception) {
            Log.w(TAG, "Reconstruction failed, fallback to raw text: ${e.message}")
            // Any exception, including malformed JSON, degrades to the unedited trimmed text, so
            // this method never throws to its caller.
            trimmed
        }
    }

    // Helper Whisper requester with priority ordering: whisper-large-v3-turbo -> whisper
    internal fun transcribeSingleFileWhisper(chunkFile: File, promptContext: String = ""): Result<String> {
        // Makes up to four attempts in this order: large model as JSON, large model as binary,
        // standard model as JSON, standard model as binary. The first attempt whose text passes
        // both filters wins.
        val accountId = getAccountId()
        val token = getApiToken()

        // Try the large model first
        val whisperModels = listOf(WHISPER_MODEL_LARGE, WHISPER_MODEL_STANDARD)

        // The file is read once and the bytes are reused for both models. A read failure returns
        // at once without sending any request.
        val audioBytes = try {
            chunkFile.readBytes()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read audio chunk file", e)
            return Result.failure(e)
        }
        // NO_WRAP keeps the base64 string on one line so it fits in the JSON "audio" field as a
        // single value.
        val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)

        val initialPrompt = if (promptContext.isNotBlank()) {
            "کلاس درس $promptContext دانشگاه، تدریس استاد و پرسش و پاسخ علمی به زبان فارسی روان بدون موسیقی."
        } else {
            "کلاس درس دانشگاهی، تدریس استاد به زبان فارسی روان بدون موسیقی."
        }

        // Silence that the service answered stays a success; only when no request was answered
        // does the last error come back as a failure.
        var answered = false
        var lastError: Exception? = null
        // A 2xx reply whose text is blank or filtered still sets answered, and the loop moves on
        // to the next attempt rather than stopping.
        for (model in whisperModels) {
            // Attempt Method 1: JSON request with Base64-encoded audio
            try {
                val url = "$API_BASE/client/v4/accounts/$accountId/ai/run/$model"
                val jsonPayload = JSONObject()
                jsonPayload.put("audio", base64Audio)
                jsonPayload.put("language", "fa")
                jsonPayload.put("prompt", initialPrompt)

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val requestBody = jsonPayload.toString().toRequestBody(mediaType)
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .post(requestBody)
                    .build()

                // use is inline, so return Result.success here leaves transcribeSingleFileWhisper
                // itself, and the response is closed on the way out.
                client.newCall(request).execute().use { response ->
                    val responseBodyStr = response.body?.string() ?: ""
                    Log.d(TAG, "Whisper model $model (Base64 JSON) response code: ${response.code}")
                    if (response.isSuccessful) {
                        answered = true
                        val extractedText = parseWhisperResponse(responseBodyStr)
                        if (extractedText.isNotBlank() && !isHallucination(extractedText) && !isMusicOrSilence(extractedText)) {
                            return Result.success(extractedText.trim())
                        }
                    } else {
                        lastError = Exception("خطای سرور Cloudflare: کد ${response.code}")
                        Log.w(TAG, "Whisper model $model (Base64 JSON) returned code ${response.code}: $responseBodyStr")
                    }
                }
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Error in Base64 JSON Whisper request for model $model: ${e.message}")
            }

            // Attempt Method 2: Fallback to binary post send
            try {
                // The language goes in the query string because the raw audio body has no room for
                // JSON fields. The prompt is not sent in this form.
                val binaryUrl = "$API_BASE/client/v4/accounts/$accountId/ai/run/$model?language=fa"
                val mediaType = "application/octet-stream".toMediaType()
                // Streams the file from disk instead of reusing audioBytes, so the binary body is
                // not base64-encoded.
                val requestBody = chunkFile.asRequestBody(mediaType)

                val request = Request.Builder()
                    .url(binaryUrl)
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/octet-stream")
                    .post(requestBody)
                    .build()

                client.newCall(request).execute().use { response ->
                    val responseStr = response.body?.string() ?: ""
                    Log.d(TAG, "Whisper model $model (Binary) response code: ${response.code}")
                    if (response.isSuccessful) {
                        answered = true
                        val extractedText = parseWhisperResponse(responseStr)
                        if (extractedText.isNotBlank() && !isHallucination(extractedText) && !isMusicOrSilence(extractedText)) {
                            return Result.success(extractedText.trim())
                        }
                    } else {
                        lastError = Exception("خطای سرور Cloudflare: کد ${response.code}")
                        Log.w(TAG, "Whisper model $model (Binary) returned code ${response.code}: $responseStr")
                    }
                }
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Error in Binary Whisper request for model $model: ${e.message}")
            }
        }

        val error = lastError
        // If any attempt got a 2xx reply, the result is success(""), meaning silence or filtered
        // speech. Only when every attempt failed does the last error recorded come back as a
        // failure.
        return if (answered || error == null) Result.success("") else Result.failure(error)
    }

    /**
     * Looks in the "result" object, or the top-level object if there is none, and reads "text" or
     * else "transcript". Parse errors are logged and yield "".
     */
    private fun parseWhisperResponse(responseStr: String): String {
        try {
            val json = JSONObject(responseStr)
            val resultObj = json.optJSONObject("result") ?: json
            val text = resultObj.optString("text", "").ifBlank { resultObj.optString("transcript", "") }
            if (text.isNotBlank()) return text.trim()
            
            // Handle WebVTT format if returned
            val vtt = resultObj.optString("vtt", "")
            if (vtt.isNotBlank()) {
                // Falls back to WebVTT cue text by dropping the header, timing lines and blank
                // lines. For example, "WEBVTT\n\n00:00.000 --> 00:02.000\nhello\n" becomes
                // "hello". Numeric cue identifiers, if present, would be kept.
                val lines = vtt.lines().filter { 
                    !it.contains("-->") && !it.startsWith("WEBVTT") && it.trim().isNotEmpty() 
                }
                if (lines.isNotEmpty()) return lines.joinToString(" ").trim()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing Whisper response: ${e.message}")
        }
        return ""
    }

    // 2. Generate comprehensive lecture notes
    suspend fun generateComprehensiveLectureNotes(
        transcript: String,
        lectureTitle: String,
        subject: String,
        instructor: String,
        onProgress: ((Float, String) -> Unit)? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Forwards to the lecture-notes work function on the IO dispatcher, passing this service
        // explicitly.
        generateComprehensiveLectureNotesWork(onProgress, transcript, this@CloudflareAiService, lectureTitle, subject, instructor)
    }

    /**
     * Before matching, lowercases the text and removes brackets, parentheses, common Latin and
     * Arabic punctuation, tatweel, underscores, whitespace and hyphens.
     */
    fun isMusicOrSilence(text: String): Boolean {
        val lower = text.lowercase().replace("[\\[\\]\\(\\)\\.,!?،؛ـ_\\s-]".toRegex(), "")
        val musicKeywords = setOf(
            "موسیقی", "موزیک", "music", "musical", "سکوت", "تشویق", "خنده", "صدا",
            "زیرنویس", "subtitles", "applause", "laughter"
        )
        // Matches a keyword alone, with the متن suffix, or with the پخش prefix. For example,
        // "[Music]" becomes "music" and "پخش موسیقی" becomes "پخشموسیقی", and both return true.
        if (musicKeywords.any { kw ->
                lower == kw || lower == "${kw}متن" || lower == "پخش$kw"
            }) return true
        // These length checks use the original text, so a short line mentioning music is rejected
        // even when other words surround it.
        if (text.contains("موسیقی") && text.length < 20) return true
        if (text.contains("music", ignoreCase = true) && text.length < 20) return true
        // Anything that shrinks below two characters after stripping, such as "a." becoming "a",
        // counts as filler.
        if (lower.length < 2) return true // Filter single chars or invalid fillers
        return false
    }

    /**
     * Also returns true for everything isMusicOrSilence rejects, so callers that check both get
     * the same outcome as checking this alone.
     */
    internal fun isHallucination(text: String): Boolean {
        if (isMusicOrSilence(text)) return true
        val lower = text.lowercase().trim()
        // Known Whisper hallucination phrases
        val knownHallucinations = listOf(
            "je suis venu", "armée de la vie", "mon avis", "sous-titres", "merci d'avoir",
            "thank you for watching", "subtitles by", "please subscribe", "like and subscribe",
            "watching this video", "am byth", "croeso i", "موسیقی", "[موسیقی]", "موزیک", "[music]",
            "subtitles", "زیرنویس"
        )
        // && binds tighter than ||, so a phrase matches when it equals the whole text, or when it
        // is contained in text shorter than 25 characters. A long sentence containing "subtitles"
        // passes.
        if (knownHallucinations.any { lower == it || lower.contains(it) && lower.length < 25 }) return true

        // Detect pathological repetition of words
        val words = lower.split("\\s+".toRegex()).filter { it.length > 1 }
        // Only words longer than one character are counted, and at least nine are needed. For
        // example, 10 words with 3 distinct gives 0.3 < 0.35, which is a hallucination, while 20
        // words with 7 distinct gives exactly 0.35 and passes.
        if (words.size > 8) {
            val uniqueWords = words.toSet()
            val repetitionRatio = uniqueWords.size.toFloat() / words.size.toFloat()
            if (repetitionRatio < 0.35f) return true
        }
        return false
    }

    /**
     * Removes CJK ideographs and a fixed list of whole words, then collapses runs of spaces.
     * Newlines and tabs are left as they are.
     */
    internal fun sanitizeAcademicText(rawText: String): String {
        var text = rawText
        text = text.replace("[\u4E00-\u9FFF\u3400-\u4DBF\uf900-\ufaff]".toRegex(), "")
        // \b is a word boundary, so a listed word is removed only when it stands alone, not inside
        // a longer word.
        text = text.replace("\\b(Fragen|Frage|und|oder|\u0111\u1ecbnh|\u0111\u1ecbnh\u7fa9)\\b".toRegex(RegexOption.IGNORE_CASE), "")
        text = text.replace("[ ]{2,}".toRegex(), " ")
        return text.trim()
    }

    /**
     * Returns "" for text either filter rejects. Otherwise it removes only CJK ideographs and
     * trims, leaving other content untouched.
     */
    internal fun sanitizeTranscriptText(rawText: String): String {
        if (isHallucination(rawText) || isMusicOrSilence(rawText)) return ""
        return rawText.replace("[\u4E00-\u9FFF\u3400-\u4DBF\uf900-\ufaff]".toRegex(), "").trim()
    }

    /**
     * Forwards the question to its work function on the IO dispatcher with this service.
     */
    suspend fun answerProfessorQuestionFast(question: String, subject: String = ""): Result<String> = withContext(Dispatchers.IO) {
        answerProfessorQuestionFastWork(question, this@CloudflareAiService, subject)
    }

    suspend fun answerProfessorFromAudio(
        audioFile: File,
        subject: String = "",
        liveTranscriptHint: String = ""
    ): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
        // The result pairs two strings built by the work function. The live transcript hint is
        // passed first, ahead of the service and the audio file.
        answerProfessorFromAudioWork(liveTranscriptHint, this@CloudflareAiService, audioFile, subject)
    }
}
