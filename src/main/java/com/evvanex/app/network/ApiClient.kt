/*
 * Sets up one process-wide HTTP client for the backend. A lazily built OkHttp client runs an
 * interceptor that adds default headers, a bearer token and an act-as user id to every request
 * except S3 ones, and a Retrofit service is built on that client. The URL helpers below call its
 * generic get, post, patch and delete methods. The token is cached in a volatile field, seeded by
 * init and refilled from preferences when it is null. init must run before any non-auth request
 * made while no token is cached, because the interceptor then reads preferences without checking
 * that they are set.
 */
package com.evvanex.app.network

import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.data.AppPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private lateinit var preferences: AppPreferences
    /**
     * Set through setUnauthorizedHandler; the interceptor calls it on every 401 from a non-auth
     * endpoint.
     */
    private var onUnauthorized: (() -> Unit)? = null
    /**
     * Volatile because callers write it while OkHttp threads read it inside the interceptor.
     */
    @Volatile
    private var sessionToken: String? = null

    /** Admin: act on behalf of a surveyor. */
    @Volatile
    private var actAsOverride: String? = null

    /**
     * Shared by the Retrofit converter and the JSON helpers at the end of this object.
     */
    val gson = Gson()

    fun setSessionToken(token: String?) {
        sessionToken = token
    }

    fun setActAsOverride(userId: String?) {
        // A blank id is stored as null, so passing "  " clears the override instead of sending an
        // empty header.
        actAsOverride = userId?.takeIf { it.isNotBlank() }
    }

    fun clearActAsOverride() {
        actAsOverride = null
    }

    /**
     * Unlike the interceptor, this returns the preferences token without caching it, and returns
     * null instead of throwing when init has not run.
     */
    fun authToken(): String? =
        sessionToken ?: if (::preferences.isInitialized) preferences.getTokenBlocking() else null

    private val okHttpClient: OkHttpClient by lazy {
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            val url = original.url.toString()
            // S3 presigned URLs are passed through without any added headers.
            val isS3Url = url.contains("amazonaws.com") || url.contains("X-Amz-Algorithm=")
            if (isS3Url) {
                return@Interceptor chain.proceed(original)
            }
            // Auth calls get no token, no act-as header and no 401 callback, so a failed login
            // does not fire the unauthorized handler.
            val isAuthEndpoint = url.contains("/auth/request_otp") || url.contains("/auth/login")
            // This only changes the default Accept value; the response is not handled any
            // differently here.
            val isBinaryResponse = url.contains("/form10/") ||
                original.header("Accept")?.contains("pdf", ignoreCase = true) == true
            val token = if (isAuthEndpoint) {
                null
            } else {
                // The token read from preferences is cached, so later requests skip the blocking
                // read.
                sessionToken ?: preferences.getTokenBlocking()?.also { sessionToken = it }
            }
            val requestBuilder = original.newBuilder()
                .header("App-Version-Code", "1")
                // Surveyor local calendar day (YYYY-MM-DD).
                .header("X-Client-Local-Date", LocalDate.now().toString())
            // Each default is added only when the caller has not set that header, so
            // request-specific values win.
            if (original.header("Accept").isNullOrBlank()) {
                requestBuilder.header(
                    "Accept",
                    if (isBinaryResponse) "application/pdf,application/octet-stream,*/*"
                    else "application/json",
                )
            }
            // Body-less requests such as GET and DELETE get no Content-Type.
            if (original.body != null && original.header("Content-Type").isNullOrBlank()) {
                requestBuilder.header("Content-Type", "application/json")
            }
            if (!token.isNullOrEmpty() && original.header("Authorization").isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            // Admin act-as: attach target surveyor ID
            if (!isAuthEndpoint && ::preferences.isInitialized) {
                // The in-memory override takes precedence over the persisted act-as id.
                val actAs = actAsOverride ?: preferences.getActAsUserIdBlocking()
                if (!actAs.isNullOrBlank()) {
                    requestBuilder.header("X-Act-As-User-Id", actAs)
                }
            }
            val request = requestBuilder.build()
            val response = chain.proceed(request)
            // The handler runs as a side effect; the 401 response is still returned to the caller.
            if (response.code == 401 && !isAuthEndpoint) {
                onUnauthorized?.invoke()
            }
            response
        }
        // Logging is added after the auth interceptor, so it sees the final request; BASIC level
        // logs only the request and response lines.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                },
            )
            .build()
    }

    /**
     * This client has no interceptors, so presigned uploads carry only the headers set in
     * putFileDirectly; its timeouts are longer for large bodies.
     */
    private val s3UploadClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * For example, photoId 42 gives baseUrl + "/evvanex/photo/42/content".
     */
    fun surveyPhotoContentUrl(photoId: Int): String =
        apiUrl("evvanex/photo/$photoId/content")

    /**
     * Retrofit needs a base URL ending in "/", so one is appended here.
     */
    val api: EvvanexApi by lazy {
        Retrofit.Builder()
            .baseUrl(ApiEndpoints.baseUrl + "/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(EvvanexApi::class.java)
    }

    fun init(preferences: AppPreferences) {
        this.preferences = preferences
        // Seeds the cache so the first request skips the blocking preferences read.
        sessionToken = preferences.getTokenBlocking()
    }

    fun setUnauthorizedHandler(handler: () -> Unit) {
        onUnauthorized = handler
    }

    fun apiUrl(path: String): String {
        // For example, " /evvanex/survey " becomes baseUrl + "/evvanex/survey"; a trailing slash
        // on baseUrl is not removed.
        val normalized = path.trim().removePrefix("/")
        return "${ApiEndpoints.baseUrl}/$normalized"
    }

    suspend fun getSurvey(id: Int) =
        api.getByUrl(apiUrl(ApiEndpoints.surveyById(id).removePrefix("/")))

    suspend fun deleteSurvey(id: Int) =
        api.deleteByUrl(apiUrl(ApiEndpoints.surveyById(id).removePrefix("/")))

    suspend fun updateSurvey(id: Int, body: Map<String, Any?>) =
        api.patchByUrl(apiUrl(ApiEndpoints.surveyById(id).removePrefix("/")), body)

    suspend fun uploadPhotoMetadata(surveyId: Int, body: Map<String, Any?>) =
        api.postByUrl(apiUrl("evvanex/survey/photos") + "?survey_id=$surveyId", body)

    suspend fun deletePhoto(photoId: Int) =
        api.deleteByUrl(apiUrl("evvanex/photo/$photoId"))

    suspend fun patchLandowner(id: Int, body: Map<String, Any?>) =
        api.patchByUrl(apiUrl("evvanex/landowner/$id"), body)

    suspend fun postSurveyOwners(surveyId: Int, body: Map<String, Any?>) =
        api.postByUrl(apiUrl(ApiEndpoints.surveyOwners(surveyId).removePrefix("/")), body)

    suspend fun uploadFieldSurveyTrack(surveyId: Int, body: Map<String, Any?>) =
        api.postByUrl(apiUrl(ApiEndpoints.surveyFieldSurvey(surveyId).removePrefix("/")), body)

    fun readErrorMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        // HTML error pages are replaced by a fixed message instead of showing markup.
        if (trimmed.startsWith("<!", ignoreCase = true) || trimmed.startsWith("<html", ignoreCase = true)) {
            return "Server error — check internet connection or contact support"
        }
        return try {
            val err = gson.fromJson(trimmed, ApiErrorResponse::class.java)
            // Returns the first non-null field of message, error and details, or null if all three
            // are missing.
            err.message ?: err.error ?: err.details
        } catch (_: Exception) {
            // Text that does not parse as JSON is returned as-is, cut to 200 characters.
            trimmed.take(200)
        }
    }

    /** Direct PUT to S3 — no Bearer token (presigned URL is self-contained). */
    suspend fun putFileDirectly(
        url: String,
        bytes: ByteArray,
        contentType: String,
    ): Int = withContext(Dispatchers.IO) {
        // The result is only the HTTP status code, and a failed status does not throw; execute
        // blocks, hence the IO dispatcher.
        val request = Request.Builder()
            .url(url)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .header("Content-Type", contentType)
            .build()
        s3UploadClient.newCall(request).execute().use { response ->
            response.code
        }
    }

    /** Fetch PDF bytes with session auth. */
    suspend fun downloadPdf(url: String): ByteArray = withContext(Dispatchers.IO) {
        // If no token is cached, this needs init to have run. The request still passes through the
        // auth interceptor, which keeps the headers set here.
        val token = sessionToken ?: preferences.getTokenBlocking()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/pdf,application/octet-stream,*/*")
            .header("App-Version-Code", "1")
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()
        okHttpClient.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes()
            if (!response.isSuccessful) {
                val snippet = bytes?.let { String(it, Charsets.UTF_8).take(180) }.orEmpty()
                throw IllegalStateException("PDF download failed (${response.code}): $snippet")
            }
            // Anything under 5 bytes is rejected before the signature check.
            if (bytes == null || bytes.size < 5) {
                throw IllegalStateException("Empty PDF response")
            }
            // A PDF starts with the four bytes "%PDF", decoded here one char per byte.
            val magic = String(bytes.copyOfRange(0, minOf(4, bytes.size)), Charsets.ISO_8859_1)
            if (magic != "%PDF") {
                val head = String(bytes, Charsets.UTF_8).take(160)
                throw IllegalStateException("Server did not return a PDF: $head")
            }
            bytes
        }
    }

    /**
     * Returns an empty list when data is missing or is not a list; entries that are not maps are
     * dropped, and their keys are cast without being checked.
     */
    fun parseDataList(response: Map<String, Any?>?): List<Map<String, Any>> {
        val data = response?.get("data") ?: return emptyList()
        val list = data as? List<*> ?: return emptyList()
        return list.filterIsInstance<Map<*, *>>().map { m ->
            @Suppress("UNCHECKED_CAST")
            m as Map<String, Any>
        }
    }

    /**
     * Returns an empty map when data is missing or is not a map.
     */
    fun parseDataMap(response: Map<String, Any?>?): Map<String, Any> {
        val data = response?.get("data") ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return data as? Map<String, Any> ?: emptyMap()
    }

    fun toJsonMap(json: String): Map<String, Any> {
        // The TypeToken keeps the generic Map type at runtime; Gson turns JSON numbers in such
        // maps into Double.
        val type = object : TypeToken<Map<String, Any>>() {}.type
        return gson.fromJson<Map<String, Any>>(json, type)
    }
}
