package com.evvanex.app.ui.screens.survey.create

/** One selectable row in a picker dialog. */
internal data class PickerEntry(
    val id: Int,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
