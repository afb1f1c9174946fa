/*
 * Retrofit interface that declares each backend call as a suspend function returning a Retrofit
 * Response. Callers must check the status and the error body themselves, because a non-2xx reply
 * still comes back as a Response. login and actAs get typed bodies; every other call returns an
 * untyped Map that the JSON converter builds.
 */
package com.evvanex.app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface EvvanexApi {

    // ---- Auth ----
    @POST("auth/request_otp")
    suspend fun requestOtp(@Body body: OtpRequest): Response<Map<String, Any>>

    /**
     * Sends the mobile and OTP value as JSON. Gson fills the typed LoginResponse, and any absent
     * fields come back as null.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    // ---- User projects ----
    @GET("evvanex/user/projects")
    suspend fun getUserProjects(@Query("user_id") userId: String): Response<Map<String, Any>>

    // ---- Act-as ----
    @POST("evvanex/act-as")
    suspend fun actAs(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ActAsResponse>

    /**
     * POST with no request body.
     */
    @POST("evvanex/act-as/clear")
    suspend fun clearActAs(): Response<Map<String, Any>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so q is sent only when given;
     * limit is always sent, and is 50 unless the caller passes another value.
     */
    @GET("evvanex/users/switchable")
    suspend fun getSwitchableUsers(
        @Query("q") query: String? = null,
        @Query("limit") limit: Int = 50
    ): Response<Map<String, Any>>

    // ---- Dashboard (village-scoped) ----
    @GET("evvanex/dashboard/village")
    suspend fun getDashboard(@Query("village_id") villageId: String?): Response<Map<String, Any>>

    // ---- Lists (read) ----
    @GET("evvanex/surveys")
    suspend fun getSurveys(
        @Query("village_id") villageId: String?,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
        @Query("q") query: String? = null,
        @Query("state") state: String? = null
    ): Response<Map<String, Any>>

    /**
     * A null villageId leaves out village_id altogether.
     */
    @GET("evvanex/landowners")
    suspend fun getLandowners(
        @Query("village_id") villageId: String? = null,
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0
    ): Response<Map<String, Any>>

    /**
     * Unlike the other list calls, this takes no village filter, only paging.
     */
    @GET("evvanex/trees")
    suspend fun getTrees(
        @Query("limit") limit: Int = 500,
        @Query("offset") offset: Int = 0
    ): Response<Map<String, Any>>

    // ---- Writes ----
    @POST("evvanex/landowner")
    suspend fun createLandowner(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, Any>>

    @POST("evvanex/survey")
    suspend fun createSurvey(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, Any>>

    // ---- Land types (lookup) ----
    @GET("evvanex/land-types")
    suspend fun getLandTypes(
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
        @Query("active") active: Boolean = true
    ): Response<Map<String, Any>>

    // ---- S3 presigned URLs ----
    @POST("evvanex/s3/presigned-urls")
    suspend fun getPresignedUrls(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, Any>>

    // ---- Generic by-URL escape hatch ----
    @GET
    suspend fun getByUrl(@Url url: String): Response<Map<String, Any>>

    @POST
    suspend fun postByUrl(
        @Url url: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @PATCH
    suspend fun patchByUrl(
        @Url url: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<Map<String, Any>>

    @DELETE
    suspend fun deleteByUrl(@Url url: String): Response<Map<String, Any>>

}
