package com.evvanex.app.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evvanex.app.constants.StorageKeys
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.util.strings.StringsBn
import com.evvanex.app.util.strings.StringsEn
import com.evvanex.app.util.strings.StringsGu
import com.evvanex.app.util.strings.StringsHi
import com.evvanex.app.util.strings.StringsMr

/**
 * UI text in the chosen language. The language is Compose state, so every screen showing [t]
 * re-labels when it changes. A key the language lacks falls back to English, then to the key.
 */
object Localization {
    private val tables = mapOf(
        AppLanguage.ENGLISH to StringsEn,
        AppLanguage.HINDI to StringsHi,
        AppLanguage.BENGALI to StringsBn,
        AppLanguage.GUJARATI to StringsGu,
        AppLanguage.MARATHI to StringsMr,
    )

    private var language by mutableStateOf(AppLanguage.default)

    fun current(): AppLanguage = language

    fun t(key: String, vararg args: Any?): String {
        val text = tables[language]?.get(key) ?: StringsEn[key] ?: key
        return if (args.isEmpty()) text else text.format(*args)
    }

    /** Restores the language saved under [StorageKeys.LANGUAGE_CODE]. */
    suspend fun loadLanguage(preferences: AppPreferences) {
        language = AppLanguage.fromCode(preferences.getString(StorageKeys.LANGUAGE_CODE))
    }

    suspend fun setLanguage(preferences: AppPreferences, newLanguage: AppLanguage) {
        preferences.setString(StorageKeys.LANGUAGE_CODE, newLanguage.code)
        language = newLanguage
    }
}
