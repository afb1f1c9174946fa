package com.evvanex.app.domain.model

/**
 * Land classification.
 */
data class LandType(
    val id: String,
    val name: String,
    val code: String = "",
) {
    /** True when this land type is "पड़ती" (left fallow). */
    val isFallow: Boolean
        get() = code.equals("FALLOW", ignoreCase = true) ||
            name.contains("\u092a\u0921\u093c\u0924\u0940") ||
            name.contains("fallow", ignoreCase = true) ||
            id == FALLOW_ID

    companion object {
        /**
         * A record with this id is treated as fallow even when its code and name do not match.
         */
        const val FALLOW_ID = "13"
    }
}
