package com.evvanex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evvanex.app.data.fieldsurvey.FieldSurveyDao

@Database(
    entities = [
        CachedResponseEntity::class,
        OutboxEntity::class,
        SyncMetaEntity::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyProjectEntity::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyEntity::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyPointEntity::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyPerimeterEntity::class,
        com.evvanex.app.data.fieldsurvey.FieldSurveyPerimeterSegmentEntity::class,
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
        /**
         * Volatile makes an instance built inside the lock visible to threads that read it without
         * locking.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking, so concurrent first calls still build only one database.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The application context is kept rather than the caller's, so an activity is
                // never held by the singleton.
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
