package com.evvanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Generic key/value timestamp store. */
@Entity(tableName = "sync_meta")
data class SyncMeta(
    @PrimaryKey val name: String,
    val value: Long,
)
