package com.evvanex.app.domain.model

/**
 * Row of the survey list. While isPendingSync is true, edit, delete and add-photo are all refused
 * whatever the state. Otherwise, surveys whose state is not "approved" (any case) always allow
 * photos, and approved ones only when still editable.
 */
data class SurveyListItem(
    val id: Int,
    val khasraNumber: String?,
    val totalArea: String?,
    val state: String?,
    val surveyDate: String?,
    val createDate: String? = null,
    val writeDate: String? = null,
    val villageId: Int?,
    val landownersCount: Int = 0,
    val treeCount: Int = 0,
    val assetCount: Int = 0,
    val imagesCount: Int = 0,
    val isPendingSync: Boolean = false,
    val localOutboxId: String? = null,
    val pendingError: String? = null,
) {
    /** Server `create_date` (with `survey_date` passed as fallback) is today. */
    val isCreatedToday: Boolean get() = isServerTimestampToday(createDate, surveyDate)

    /** Whether create_date and write_date fall on the same calendar day. */
    val isCreateWriteSameDay: Boolean get() = surveyCreateWriteSameDay(createDate, writeDate)

    /** Mobile app EDIT: not while pending sync, and only when the survey edit rule allows it. */
    fun canEditFromApp(): Boolean =
        !isPendingSync && surveyMobileEditAllowed(state, createDate, writeDate, surveyDate)

    /** DELETE on mobile: same guards as EDIT. */
    fun canDeleteFromApp(): Boolean = !isPendingSync && canEditFromApp()

    /** ADD PHOTO: not while pending sync; approved surveys only when still editable. */
    fun canAddPhotoFromApp(): Boolean =
        !isPendingSync && (!state.equals("approved", ignoreCase = true) || canEditFromApp())
}
