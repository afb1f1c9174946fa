package com.evvanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A locally-captured action waiting to be played to the server. */
@Entity(tableName = "outbox")
data class OutboxEntry(
    @PrimaryKey val localId: String,
    val kind: String,
    val payloadJson: String,
    val createdAt: Long,
    val status: String = STATUS_PENDING,
    val retries: Int = 0,
    val lastError: String? = null,
    // ID the server returned once flushed.
    val serverId: Int? = null,
    // localId of the entry this one must wait for.
    val dependsOn: String? = null,
) {
    /**
     * Status values are stored as plain strings, so renaming a constant leaves rows written under
     * the old value unmatched.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCING = "syncing"
        const val STATUS_FAILED = "failed"
        // Sent to the server successfully.
        const val STATUS_DONE = "done"

        /**
         * Kind values are persisted in `kind` and must stay stable across releases.
         */
        const val KIND_CREATE_SURVEY = "create_survey"
        const val KIND_FIELD_SURVEY = "field_survey"
        /** A structure awarded to a survey. */
        const val KIND_AWARD_STRUCTURE = "award_structure"
        /** Enroll a landowner (khatedaar) offline. */
        const val KIND_CREATE_LANDOWNER = "create_landowner"
    }
}
