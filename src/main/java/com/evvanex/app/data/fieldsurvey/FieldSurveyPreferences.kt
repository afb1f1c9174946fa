/*
 * Persists field survey settings in a private SharedPreferences file, with one key per property,
 * read and written through Kotlin property accessors. Each setter writes asynchronously with
 * apply(), so a read made right after a write already sees the new in-memory value. Enum-backed
 * properties fall back to a default when the stored name is missing or unknown, and the movement
 * threshold is clamped on both read and write.
 */
package com.evvanex.app.data.fieldsurvey

import android.content.Context
import android.content.SharedPreferences

class FieldSurveyPreferences(context: Context) {

    /**
     * Using the application context keeps this object from holding an Activity, and MODE_PRIVATE
     * limits the file to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var defaultSurveyMode: FieldSurveyMode
        get() = runCatching {
            // valueOf throws on a stored name that matches no enum constant, and runCatching turns
            // that into CONTINUOUS.
            FieldSurveyMode.valueOf(
                prefs.getString(KEY_MODE, FieldSurveyMode.CONTINUOUS.name) ?: FieldSurveyMode.CONTINUOUS.name
            )
        }.getOrDefault(FieldSurveyMode.CONTINUOUS)
        set(value) = prefs.edit().putString(KEY_MODE, value.name).apply()

    /** Minimum movement in meters, kept within [MIN_MOVE_MIN]..[MIN_MOVE_MAX]. */
    var minMoveMeters: Double
        get() = prefs.getFloat(KEY_MIN_MOVE, DEFAULT_MIN_MOVE.toFloat()).toDouble()
            .coerceIn(MIN_MOVE_MIN, MIN_MOVE_MAX)
        set(value) = prefs.edit().putFloat(KEY_MIN_MOVE, value.coerceIn(MIN_MOVE_MIN, MIN_MOVE_MAX).toFloat()).apply()

    var mapSource: FieldSurveyMapSource
        get() = runCatching {
            FieldSurveyMapSource.valueOf(prefs.getString(KEY_MAP_SOURCE, FieldSurveyMapSource.GOOGLE.name) ?: FieldSurveyMapSource.GOOGLE.name)
        }.getOrDefault(FieldSurveyMapSource.GOOGLE)
        set(value) = prefs.edit().putString(KEY_MAP_SOURCE, value.name).apply()

    var darkMapTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK_MAP, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK_MAP, value).apply()

    var offlineOsmOnly: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE_OSM, false)
        set(value) = prefs.edit().putBoolean(KEY_OFFLINE_OSM, value).apply()

    var voiceNoteOnPause: Boolean
        get() = prefs.getBoolean(KEY_VOICE_NOTE, false)
        set(value) = prefs.edit().putBoolean(KEY_VOICE_NOTE, value).apply()

    /**
     * This is the only display setting here whose default is true.
     */
    var smoothTrackDisplay: Boolean
        get() = prefs.getBoolean(KEY_SMOOTH, true)
        set(value) = prefs.edit().putBoolean(KEY_SMOOTH, value).apply()

    /**
     * Any string is accepted and stored as given, and reads return NORMAL when the key is unset.
     */
    var googleMapType: String
        get() = prefs.getString(KEY_GOOGLE_MAP_TYPE, "NORMAL") ?: "NORMAL"
        set(value) = prefs.edit().putString(KEY_GOOGLE_MAP_TYPE, value).apply()

    companion object {
        private const val PREFS_NAME = "field_survey_prefs"
        private const val KEY_MODE = "default_survey_mode"
        private const val KEY_MIN_MOVE = "min_move_meters"
        private const val KEY_MAP_SOURCE = "map_source"
        private const val KEY_DARK_MAP = "dark_map"
        private const val KEY_OFFLINE_OSM = "offline_osm"
        private const val KEY_VOICE_NOTE = "voice_note_on_pause"
        private const val KEY_SMOOTH = "smooth_track_display"
        private const val KEY_GOOGLE_MAP_TYPE = "google_map_type"
        // Example: a stored 0.2 reads back as 0.5, and setting 80.0 stores 50.0.
        const val DEFAULT_MIN_MOVE = 1.0
        const val MIN_MOVE_MIN = 0.5
        const val MIN_MOVE_MAX = 50.0
    }
}
