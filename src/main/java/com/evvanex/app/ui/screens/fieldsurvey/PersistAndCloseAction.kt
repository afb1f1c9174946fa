/*
 * Wraps a call to persistAndClose with the field-survey preferences, the dismiss callback and the
 * form's state holders, all captured at construction. The whole save-and-close step can then be
 * passed around as a plain no-argument function. Each invocation forwards every captured value
 * unchanged.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.runtime.MutableState
import com.evvanex.app.data.fieldsurvey.FieldSurveyMapSource
import com.evvanex.app.data.fieldsurvey.FieldSurveyMode
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences

/**
 * Keeps the MutableState holders themselves rather than their values, so each invocation hands
 * persistAndClose the live holders.
 */
internal class PersistAndCloseAction(
    private val preferences: FieldSurveyPreferences,
    private val googleMapsAvailable: Boolean,
    private val onDismiss: () -> Unit,
    private val mode: MutableState<FieldSurveyMode>,
    private val minMoveText: MutableState<String>,
    private val mapSource: MutableState<FieldSurveyMapSource>,
    private val darkMap: MutableState<Boolean>,
    private val offlineOsm: MutableState<Boolean>,
    private val voiceNote: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        persistAndClose(
            preferences,
            googleMapsAvailable,
            onDismiss,
            mode,
            minMoveText,
            mapSource,
            darkMap,
            offlineOsm,
            voiceNote,
        )
    }
}
