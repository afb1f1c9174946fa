/*
 * Lists the supported languages with a code and display labels for each, and maps a stored code
 * back to its entry.
 */
package com.evvanex.app.util

enum class AppLanguage(
    val code: String,
    val shortLabel: String,
    val nativeName: String,
    val englishName: String,
) {
    ENGLISH(
        code = "en",
        shortLabel = "EN",
        nativeName = "English",
        englishName = "English",
    ),
    HINDI(
        code = "hi",
        shortLabel = "हि",
        nativeName = "हिन्दी",
        englishName = "Hindi",
    ),
    BENGALI(
        code = "bn",
        shortLabel = "বা",
        nativeName = "বাংলা",
        englishName = "Bengali",
    ),
    GUJARATI(
        code = "gu",
        shortLabel = "ગુ",
        nativeName = "ગુજરાતી",
        englishName = "Gujarati",
    ),
    MARATHI(
        code = "mr",
        shortLabel = "मर",
        nativeName = "मराठी",
        englishName = "Marathi",
    );

    companion object {
        /**
         * fromCode returns this when no entry matches.
         */
        val default: AppLanguage = ENGLISH

        /**
         * The match is exact, so null, empty, unknown or differently cased codes such as "EN" fall
         * back to ENGLISH.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code } ?: default
    }
}
