/*
 * Keeps a licence login for the app. login posts credentials to the auth endpoint and turns the
 * JSON reply into a JaheshAuthSession. saveSession writes each field to private SharedPreferences
 * and publishes the session through the session StateFlow. At construction, loadSession rebuilds
 * the session from those preferences and recomputes the remaining days from the stored expiry, so
 * a restart reflects the time that has passed. verifyExistingSession checks the cached expiry
 * offline, then asks the verify endpoint and either refreshes, expires or clears the session;
 * logout wipes the preferences.
 */
package com.example.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The preferences file and the flow belong to one instance. A second instance over the same
 * context shares the file but has its own flow, so it sees changes only when it is constructed
 * again.
 */
class JaheshAuthManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)
    
    /**
     * login and verifyExistingSession share this client. A connect over 15 s, or a read or write
     * stalling over 20 s, throws, and both callers catch that as a network failure.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Initialised by calling loadSession during construction, so prefs must be declared above this
     * line; in the other order, loadSession would read prefs before it is set.
     */
    private val _session = MutableStateFlow<JaheshAuthSession>(loadSession())
    val session: StateFlow<JaheshAuthSession> = _session.asStateFlow()

    private fun loadSession(): JaheshAuthSession {
        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val token = prefs.getString(KEY_TOKEN, null)
        val expiresAt = prefs.getString(KEY_EXPIRES_AT, null)
        val savedDays = prefs.getInt(KEY_DAYS_REMAINING, 0)
        
        // Recalculate days remaining dynamically
        val days = if (!expiresAt.isNullOrBlank()) {
            // An unparseable stored expiry falls back to the saved count rather than failing the
            // load.
            calculateRemainingDays(expiresAt, savedDays)
        } else {
            savedDays
        }
        
        // A stored expired flag wins even when days are positive. An expiry less than 24 hours
        // away gives 0 days, so the session also loads as expired.
        val isExpired = prefs.getBoolean(KEY_IS_EXPIRED, false) || days <= 0
        
        return JaheshAuthSession(
            isLoggedIn = isLoggedIn,
            token = token,
            licenseKey = prefs.getString(KEY_LICENSE_KEY, "") ?: "",
            username = prefs.getString(KEY_USERNAME, "") ?: "",
            fullName = prefs.getString(KEY_FULL_NAME, "") ?: "",
            phone = prefs.getString(KEY_PHONE, "") ?: "",
            daysRemaining = days,
            startDate = prefs.getString(KEY_START_DATE, null),
            expiresAt = expiresAt,
            isExpired = isExpired,
            status = prefs.getString(KEY_STATUS, if (isLoggedIn) "active" else "guest") ?: "guest",
            lastVerifiedTime = prefs.getLong(KEY_LAST_VERIFIED, 0L)
        )
    }

    /**
     * apply() writes asynchronously, while the flow is updated at once, so collectors can see the
     * new session before the disk write completes. A null token, start date or expiry leaves that
     * key empty, and loadSession reads it back as null.
     */
    internal fun saveSession(session: JaheshAuthSession) {
        prefs.edit().apply {
            putBoolean(KEY_IS_LOGGED_IN, session.isLoggedIn)
            putString(KEY_TOKEN, session.token)
            putString(KEY_LICENSE_KEY, session.licenseKey)
            putString(KEY_USERNAME, session.username)
            putString(KEY_FULL_NAME, session.fullName)
            putString(KEY_PHONE, session.phone)
            putInt(KEY_DAYS_REMAINING, session.daysRemaining)
            putString(KEY_START_DATE, session.startDate)
            putString(KEY_EXPIRES_AT, session.expiresAt)
            putBoolean(KEY_IS_EXPIRED, session.isExpired)
            putString(KEY_STATUS, session.status)
            putLong(KEY_LAST_VERIFIED, session.lastVerifiedTime)
            apply()
        }
        _session.value = session
    }

    /**
     * Attempt to log in against the auth API
     */
    suspend fun login(usernameInput: String, passwordInput: String): AuthResult = withContext(Dispatchers.IO) {
        // Both fields are trimmed, so the password is sent without leading or trailing spaces.
        val cleanUser = usernameInput.trim()
        val cleanPass = passwordInput.trim()

        // The blank checks return before any network call is made.
        if (cleanUser.isBlank()) {
            return@withContext AuthResult.Error("لطفاً نام کاربری یا شماره موبایل را وارد نمایید.")
        }
        if (cleanPass.isBlank()) {
            return@withContext AuthResult.Error("لطفاً رمز عبور یا کلید لایسنس را وارد نمایید.")
        }

        try {
            val jsonBody = JSONObject().apply {
                put("username", cleanUser)
                put("password", cleanPass)
                put("productId", PRODUCT_ID)
            }

            val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            
            val request = Request.Builder()
                .url(AUTH_URL)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            // execute() blocks the calling thread, which is why the whole body runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            // The body is read whatever the status code; a missing body becomes an empty string
            // and returns the error just below.
            val responseBodyString = response.body?.string() ?: ""
            
            Log.d(TAG, "Auth response code: ${response.code}")

            if (responseBodyString.isBlank()) {
                return@withContext AuthResult.Error("پاسخی از سرور آلفا دریافت نشد.")
            }

            // A body that is not JSON throws here and ends in the catch as a connection error.
            val json = JSONObject(responseBodyString)
            val success = json.optBoolean("success", false)
            val authenticated = json.optBoolean("authenticated", false)
            val expired = json.optBoolean("expired", false)
            val msg = json.optString("message", "خطا در برقراری ارتباط")
            val productMismatch = json.optBoolean("productMismatch", false)
            
            // Rejected credentials or a license for another product
            if (response.code == 401 || productMismatch) {
                if (productMismatch) {
                    return@withContext AuthResult.Error(
                        message = msg.takeIf { it.isNotBlank() } ?: "نام کاربری، رمز عبور یا لایسنس برای این نرم‌افزار معتبر نمی‌باشد.",
                        isProductMismatch = true
                    )
                }
                return@withContext AuthResult.Error(msg.takeIf { it.isNotBlank() } ?: "نام کاربری، رمز عبور یا لایسنس برای این نرم‌افزار معتبر نمی‌باشد.", false)
            }

            // Either the expired flag or a status of "expired" lands here. The saved session keeps
            // only the username, replacing any earlier token, and renewUrl falls back to
            // RENEW_URL.
            if (expired || json.optString("status") == "expired") {
                val renewUrl = json.optString("renewUrl", RENEW_URL)
                val sess = JaheshAuthSession(
                    isLoggedIn = false,
                    username = cleanUser,
                    daysRemaining = 0,
                    isExpired = true,
                    status = "expired"
                )
                saveSession(sess)
                return@withContext AuthResult.Expired(0, renewUrl, msg.takeIf { it.isNotBlank() } ?: "مدت زمان اشتراک شما به پایان رسیده است.")
            }

            // Reached only when the reply is neither rejected nor expired; both success and
            // authenticated must be true to continue.
            if (!success || !authenticated) {
                return@withContext AuthResult.Error(msg.takeIf { it.isNotBlank() } ?: "اطلاعات ورود نامعتبر است.")
            }

            // Parse valid active session
            val token = json.optString("token", "")
            // If absent, the licence key defaults to the trimmed password and daysRemaining
            // defaults to 30.
            val licenseKey = json.optString("licenseKey", cleanPass)
            val rawDays = json.optInt("daysRemaining", 30)
            val startDate = json.optString("startDate", null)
            val expiresAt = json.optString("expiresAt", null)
            val productTitle = json.optString("productTitle", PRODUCT_NAME)
            
            val userObj = json.optJSONObject("user")
            // A missing user object, or a missing field within it, falls back to the typed
            // username for phone and a fixed greeting for the name.
            val phone = userObj?.optString("phone", cleanUser) ?: cleanUser
            val fullName = userObj?.optString("fullName", "کاربر گرامی آلفا") ?: "کاربر گرامی آلفا"

            // Dynamic remaining days if an expiresAt is provided
            val verifiedDays = if (!expiresAt.isNullOrBlank()) {
                calculateRemainingDays(expiresAt, rawDays)
            } else {
                rawDays
            }

            val newSession = JaheshAuthSession(
                isLoggedIn = true,
                token = token,
                licenseKey = licenseKey,
                username = cleanUser,
                fullName = fullName,
                phone = phone,
                daysRemaining = verifiedDays,
                startDate = startDate,
                expiresAt = expiresAt,
                isExpired = false,
                status = "active",
                productTitle = productTitle,
                lastVerifiedTime = System.currentTimeMillis()
            )

            saveSession(newSession)
            return@withContext AuthResult.Success(newSession, msg.takeIf { it.isNotBlank() } ?: "ورود با موفقیت انجام شد.")

        } catch (e: Exception) {
            Log.e(TAG, "Login error", e)
            AuthResult.Error("خطا در اتصال به سرور آلفا. لطفاً اتصال اینترنت را بررسی فرمایید.")
        }
    }

    /**
     * Verifies the stored session, first offline against its expiry date, then with the server
     */
    suspend fun verifyExistingSession(): Boolean = withContext(Dispatchers.IO) {
        // A snapshot taken once; later saves do not change it, so the request and the final
        // fallback both use these values.
        val current = _session.value
        // Without a logged-in session and a token there is nothing to verify, and the session is
        // left untouched.
        if (!current.isLoggedIn || current.token.isNullOrBlank()) return@withContext false

        // 1. If we have an expiry date, recompute the remaining days from it offline
        if (!current.expiresAt.isNullOrBlank()) {
            // The cached count is only a fallback for an unparseable expiry.
            val offDays = calculateRemainingDays(current.expiresAt!!, current.daysRemaining)
            if (offDays <= 0) {
                // An expiry already passed ends verification offline, before any request.
                saveSession(current.copy(daysRemaining = 0, isExpired = true, status = "expired"))
                return@withContext false
            }
            saveSession(current.copy(daysRemaining = offDays))
        }

        // 2. Silent server token verify (fails gracefully offline)
        try {
            val jsonBody = JSONObject().apply {
                put("token", current.token!!)
                put("username", current.username)
                put("productId", PRODUCT_ID)
            }
            val requestBody = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(VERIFY_URL)
                .addHeader("Authorization", "Bearer ${current.token!!}")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            val responseBodyString = response.body?.string() ?: ""

            // The server explicitly rejected the token: end the session
            if (response.code == 401 || response.code == 403) {
                logout()
                return@withContext false
            }

            if (response.isSuccessful && responseBodyString.isNotBlank()) {
                val json = JSONObject(responseBodyString)
                val success = json.optBoolean("success", false)
                val expired = json.optBoolean("expired", false)
                // Fields missing from the reply keep the cached values.
                val remainingServer = json.optInt("daysRemaining", current.daysRemaining)
                val expiresAtServer = json.optString("expiresAt", current.expiresAt)

                // expired is checked before success, so a reply carrying both flags expires the
                // session.
                if (expired) {
                    saveSession(current.copy(daysRemaining = 0, isExpired = true, status = "expired"))
                    return@withContext false
                }
                if (success) {
                    saveSession(current.copy(
                        daysRemaining = remainingServer,
                        expiresAt = expiresAtServer,
                        lastVerifiedTime = System.currentTimeMillis()
                    ))
                    return@withContext true
                }
                // The server answered but did not confirm the session
                logout()
                // A 2xx reply that neither confirms nor expires the session clears it, just as a
                // 401 does.
                return@withContext false
            }
        } catch (e: Exception) {
            // Timeouts, no connection and malformed JSON all end here. The method then returns the
            // snapshot's logged-in and not-expired state.
            Log.w(TAG, "Verify token network failure, keeping local cached session: ${e.message}")
        }
        // Default: keep the user logged in while the cached session isn't expired
        return@withContext current.isLoggedIn && !current.isExpired
    }

    /**
     * clear() removes every key in the auth preferences file. A guest session is published at
     * once, without suspending or touching the network.
     */
    fun logout() {
        prefs.edit().clear().apply()
        _session.value = JaheshAuthSession(isLoggedIn = false, status = "guest")
    }

    /**
     * Returns whole days until the expiry, treated as UTC, never below 0. Any parse failure
     * returns fallbackDays.
     */
    internal fun calculateRemainingDays(expiresAtIso: String, fallbackDays: Int): Int {
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // Drop a trailing "Z" and any fractional seconds
            val cleanIso = expiresAtIso.replace("Z", "").split(".")[0]
            val expiryDate = format.parse(cleanIso) ?: return fallbackDays
            
            val diffMillis = expiryDate.time - System.currentTimeMillis()
            // Long division truncates toward zero: 36 hours ahead is 129,600,000 ms, and dividing
            // by 86,400,000 gives 1; 12 hours ahead gives 0.
            val daysDiff = (diffMillis / (1000L * 60 * 60 * 24)).toInt()
            if (daysDiff < 0) 0 else daysDiff
        } catch (e: Exception) {
            fallbackDays
        }
    }

    companion object {
        private const val TAG = "JaheshAuthManager"
        
        // The jahesh.auth.url system property, read at each call, points the licence server
        // elsewhere (tests, start).
        val BASE_URL: String get() = System.getProperty("jahesh.auth.url") ?: "https://vendor.example"
        val AUTH_URL get() = "$BASE_URL/api/app-auth"
        val VERIFY_URL get() = "$BASE_URL/api/app-auth/verify"
        
        /**
         * Sent as productId in both the login and the verify request bodies.
         */
        const val PRODUCT_ID = "YOUR_PRODUCT_ID"
        const val PRODUCT_NAME = "اپلیکیشن هوشمند آلفا"
        const val RENEW_URL = "https://vendor.example/store/"

        /**
         * Every key below lives in this one private file.
         */
        private const val PREFS_AUTH = "jahesh_auth_prefs"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_USERNAME = "username"
        private const val KEY_FULL_NAME = "full_name"
        private const val KEY_PHONE = "phone"
        private const val KEY_DAYS_REMAINING = "days_remaining"
        private const val KEY_START_DATE = "start_date"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_IS_EXPIRED = "is_expired"
        private const val KEY_STATUS = "subscription_status"
        private const val KEY_LAST_VERIFIED = "last_verified"
    }
}
