/*
 * Handles sign-in against the backend: sending an OTP, trading phone and OTP for a session token,
 * logging out, and the act-as flow that lets a user switch identity. Each network method wraps its
 * call in try/catch and returns a Result. Error text comes from the response's error body through
 * ApiClient.readErrorMessage, with a fixed message as fallback. Login writes the session fields to
 * AppPreferences and only then installs the token on ApiClient. Both setting and clearing act-as
 * also remove the stored location selection.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.network.LoginRequest
import com.evvanex.app.network.OtpRequest
import com.evvanex.app.network.SwitchableUser

class AuthRepositoryImpl(
    private val preferences: AppPreferences,
    private val cacheStore: CacheStore
) : AuthRepository {

    override suspend fun requestOtp(phone: String): Result<String?> {
        return try {
            val response = ApiClient.api.requestOtp(
                OtpRequest(mobile = phone.trim())
            )
            if (response.isSuccessful) {
                Result.success(null)
            } else {
                // The server's message is read from the error body; the HTTP code is shown only
                // when it has none.
                val msg = parseApiError(response.errorBody()?.string())
                    ?: "Failed to send OTP (${response.code()})"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Any exception, including one thrown while reading the error body, is reported as a
            // connectivity problem and its own message is dropped.
            Result.failure(Exception("Server unreachable. Check internet or API URL."))
        }
    }

    override suspend fun verifyOtp(phone: String, otp: String): Result<Unit> {
        return try {
            // Any earlier token is cleared first, so a failed login leaves no token set on
            // ApiClient.
            ApiClient.setSessionToken(null)
            val response = ApiClient.api.login(LoginRequest(mobile = phone.trim(), otpInput = otp.trim()))
            if (!response.isSuccessful) {
                val msg = parseApiError(response.errorBody()?.string())
                    ?: "Invalid OTP (${response.code()})"
                return Result.failure(Exception(msg))
            }
            val body = response.body() ?: return Result.failure(Exception("Empty response from server"))
            val token = body.token?.trim()
            // Because the token is trimmed first, a whitespace-only token also fails here, and
            // nothing has been written to preferences yet.
            if (token.isNullOrEmpty()) return Result.failure(Exception("No token in server response"))
            preferences.setString("auth_token", token)
            preferences.setString("user_id", body.userId?.toString().orEmpty())
            // A blank or null userName falls back to name: userName "" with name "Admin" stores
            // "Admin", and if both are null an empty string is stored.
            preferences.setString(
                "user_name",
                body.userName?.ifBlank { null } ?: body.name.orEmpty()
            )
            preferences.setString("user_phone", phone.trim())
            preferences.setString("evvanex_role", body.evvanexRole.orEmpty())
            // Stored as a string; a null or false canImpersonate both become "false".
            preferences.setString(
                "can_impersonate",
                if (body.canImpersonate == true) "true" else "false"
            )
            // A fresh login starts with no act-as identity left over from an earlier session.
            preferences.clearActAs()
            ApiClient.setSessionToken(token)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Login failed. Check internet and try again."))
        }
    }

    private fun parseApiError(raw: String?): String? = ApiClient.readErrorMessage(raw)

    override suspend fun logout() {
        ApiClient.setSessionToken(null)
        preferences.clearAuthState()
        // A cache failure is swallowed, so logout still finishes once the token and auth state are
        // cleared.
        runCatching { cacheStore.clearAll() }
    }

    override suspend fun searchSwitchableUsers(query: String): Result<List<SwitchableUser>> {
        return try {
            // A blank query is sent as null.
            val response = ApiClient.api.getSwitchableUsers(query.ifBlank { null })
            if (!response.isSuccessful) {
                val msg = ApiClient.readErrorMessage(response.errorBody()?.string())
                    ?: "Failed to load users (${response.code()})"
                return Result.failure(Exception(msg))
            }
            val rows = ApiClient.parseDataList(response.body())
            val users = rows.mapNotNull { row ->
                val id = (row["id"] as? Number)?.toInt() ?: return@mapNotNull null
                SwitchableUser(
                    id = id,
                    name = row["name"]?.toString(),
                    login = row["login"]?.toString(),
                    mobile = row["mobile"]?.toString(),
                    evvanexRole = row["evvanex_role"]?.toString()
                )
            }
            Result.success(users)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Failed to load users"))
        }
    }

    override suspend fun actAsUser(userId: Int): Result<Unit> {
        return try {
            val response = ApiClient.api.actAs(mapOf("user_id" to userId))
            val body = response.body()
            // A success status alone is not enough, because the body must also carry actAsUserId.
            // The message is taken first from the body's error, then from the error body, then
            // from the fixed text.
            if (body == null || !response.isSuccessful || body.actAsUserId == null) {
                val msg = body?.error
                    ?: ApiClient.readErrorMessage(response.errorBody()?.string())
                    ?: "Unable to switch user"
                return Result.failure(Exception(msg))
            }
            preferences.setString("act_as_user_id", body.actAsUserId.toString())
            preferences.setString("act_as_user_name", body.actAsUserName.orEmpty())
            preferences.setString("act_as_role", body.actAsRole.orEmpty())
            // The location selection belonged to the previous identity, so it is removed after the
            // new act-as values are stored.
            clearLocationSelection()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Unable to switch user"))
        }
    }

    // Local act-as state is always cleared, even if the server call or the first local clear fails.
    override suspend fun clearActAs(): Result<Unit> {
        return try {
            // A failed server call is ignored here, so the local reset below still runs.
            runCatching { ApiClient.api.clearActAs() }
            preferences.clearActAs()
            clearLocationSelection()
            Result.success(Unit)
        } catch (e: Exception) {
            preferences.clearActAs()
            clearLocationSelection()
            Result.success(Unit)
        }
    }

    /**
     * Removes the stored id and name for each location level, one key at a time.
     */
    private suspend fun clearLocationSelection() {
        listOf(
            "selected_department_id",
            "selected_department_name",
            "selected_project_id",
            "selected_project_name",
            "selected_village_id",
            "selected_village_name",
            "selected_tehsil_id",
            "selected_tehsil_name",
            "selected_district_id",
            "selected_district_name"
        ).forEach { preferences.remove(it) }
    }
}
