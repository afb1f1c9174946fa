package com.evvanex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "evvanex_prefs")

/**
 * Small wrapper around DataStore Preferences for string values such as the
 * auth token, the signed-in user's details and the "Act As" state.
 */
class AppPreferences(private val context: Context) {

    suspend fun getString(key: String): String? =
        context.dataStore.data.first()[stringPreferencesKey(key)]

    fun getStringFlow(key: String): Flow<String?> =
        context.dataStore.data.map { it[stringPreferencesKey(key)] }

    /** A null value removes the key. */
    suspend fun setString(key: String, value: String?) {
        if (value == null) return remove(key)
        context.dataStore.edit { it[stringPreferencesKey(key)] = value }
    }

    suspend fun remove(key: String) {
        context.dataStore.edit { it.remove(stringPreferencesKey(key)) }
    }

    suspend fun clearAuthState() {
        // One edit removes every key in a single transaction, so readers never see the token gone
        // while an "Act As" user id remains.
        context.dataStore.edit { prefs ->
            listOf(
                "auth_token", "user_id", "user_name", "user_phone",
                "evvanex_role", "can_impersonate",
                "act_as_user_id", "act_as_user_name", "act_as_role"
            ).forEach { k -> prefs.remove(stringPreferencesKey(k)) }
        }
    }

    /** Non-suspending synchronous read of the auth token. */
    fun getTokenBlocking(): String? = kotlinx.coroutines.runBlocking {
        // runBlocking blocks the calling thread until the first DataStore snapshot has been read.
        getString("auth_token")
    }

    @Throws(InterruptedException::class)
    fun getActAsUserIdBlocking(): String? = kotlinx.coroutines.runBlocking {
        getString("act_as_user_id").takeIf { !it.isNullOrBlank() }
    }

    /** Returns the user id that API calls should be scoped to. When "Act As"
     *  is set the value comes from `act_as_user_id`; in all other cases it
     *  falls back to the authenticated user's own id. */
    suspend fun effectiveUserId(): String? {
        // A blank "Act As" id counts as unset, and a blank own id gives null rather than an empty
        // scope.
        val actAs = getString("act_as_user_id")
        if (!actAs.isNullOrBlank()) return actAs
        return getString("user_id")?.takeIf { it.isNotBlank() }
    }

    suspend fun isActingAs(): Boolean = !getString("act_as_user_id").isNullOrBlank()

    /**
     * Returns an empty string, never null, when neither name is stored.
     */
    suspend fun displayUserName(): String {
        val actAs = getString("act_as_user_name")
        if (!actAs.isNullOrBlank()) return actAs
        return getString("user_name").orEmpty()
    }

    suspend fun displayUserRole(): String {
        val actAs = getString("act_as_role")
        if (!actAs.isNullOrBlank()) return actAs
        return getString("evvanex_role").orEmpty()
    }

    /**
     * Only "true", in any letter case, grants the permission; a missing or other value gives
     * false.
     */
    suspend fun canImpersonate(): Boolean =
        getString("can_impersonate")?.equals("true", ignoreCase = true) == true

    suspend fun clearActAs() {
        // The three keys are removed together so no partial "Act As" identity is left behind.
        context.dataStore.edit { prefs ->
            prefs.remove(stringPreferencesKey("act_as_user_id"))
            prefs.remove(stringPreferencesKey("act_as_user_name"))
            prefs.remove(stringPreferencesKey("act_as_role"))
        }
    }
}
