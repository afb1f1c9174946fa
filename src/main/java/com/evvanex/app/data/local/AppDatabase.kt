/*
 * Room database holding cached responses, the outbox, sync metadata and field surveys, opened once
 * per process through get.
 */
package com.evvanex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evvanex.app.data.fieldsurvey.FieldSurveyDao

/**
 * Destructive fallback: a version change with no registered migration drops and recreates every
 * table, losing cached data, queued outbox entries and recorded surveys.
 */
@Database(
    entities = [
        CachedResponse::class,
        OutboxEntry::class,
        SyncMeta::class,
        com.evvanex.app.data.fieldsurvey.FieldSurvey::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyPoint::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyPhoto::class,
    ],
    version = 9,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedResponseDao(): CachedResponseDao
    abstract fun outboxDao(): OutboxDao
    abstract fun syncMetaDao(): SyncMetaDao
    abstract fun fieldSurveyDao(): FieldSurveyDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads from building separate instances.
         * The application context is used so that no Activity is held.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "evvanex.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
