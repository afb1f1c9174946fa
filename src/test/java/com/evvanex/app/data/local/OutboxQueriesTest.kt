/*
 * Checks OutboxDao's pending queue and FieldSurveyRepository's selection of completed, unsynced
 * tracks against a fresh in-memory Room database. The first test walks entries through
 * updateStatus, markDone and purgeDone, asserting the pending order after each step. The second
 * marks one of two surveys COMPLETED directly through the DAO. It then checks which survey the
 * repository offers for upload before and after markTrackSynced.
 */
package com.evvanex.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.evvanex.app.AppTestRunner

/** The Room queries the outbox and the track backfill rest on. */
@RunWith(AppTestRunner::class)
class OutboxQueriesTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()

    @After fun close() = db.close()

    @Test
    fun pendingDoneAndPurge() = runBlocking {
        val dao = db.outboxDao()
        // Entry b keeps the default status, a is "failed" with 5 retries, and c is "syncing".
        // pending() returns a before b by createdAt (10 before 20) and leaves out c, so
        // pendingCount is 2.
        dao.upsert(OutboxEntry("b", OutboxEntry.KIND_CREATE_SURVEY, "{}", createdAt = 20))
        dao.upsert(OutboxEntry("a", OutboxEntry.KIND_CREATE_SURVEY, "{}", createdAt = 10, status = "failed", retries = 5))
        dao.upsert(OutboxEntry("c", OutboxEntry.KIND_FIELD_SURVEY, "{}", createdAt = 5, status = "syncing"))
        assertEquals(listOf("a", "b"), dao.pending().map { it.localId })
        assertEquals(2, dao.pendingCount())

        // The new lastError is visible on b, which sorts last because of its later createdAt.
        dao.updateStatus("b", "failed", retries = 1, lastError = "offline")
        assertEquals("offline", dao.pending().last().lastError)

        // After markDone, a drops out of pending. c, set back to "pending", then sorts ahead of b
        // because its createdAt of 5 is the smallest.
        dao.markDone("a", serverId = 42)
        assertEquals(listOf("b"), dao.pending().map { it.localId })
        dao.purgeDone()
        dao.updateStatus("c", "pending", retries = 0, lastError = null)
        assertEquals(listOf("c", "b"), dao.pending().map { it.localId })
    }

    @Test
    fun onlyCompletedTracksNotYetSyncedAreBackfilled() = runBlocking {
        val repo = FieldSurveyRepository(db.fieldSurveyDao())
        // Both surveys are started with server ids, 7 and 8. Only the second is set to COMPLETED,
        // written straight through the DAO.
        val open = repo.startSurvey("K-1", odooSurveyId = 7)
        val done = repo.startSurvey("K-2", odooSurveyId = 8)
        val dao = db.fieldSurveyDao()
        dao.updateSurvey(dao.getSurvey(done)!!.copy(status = FieldSurveyStatus.COMPLETED.name))
        assertEquals(listOf(done), repo.getUnsyncedCompletedTracks().map { it.id })
        // The backfilled track carries the survey's odooSurveyId, 8, as its syncedServerId.
        assertEquals(8, repo.getUnsyncedCompletedTracks().single().syncedServerId)

        repo.markTrackSynced(done)
        assertEquals(emptyList<Long>(), repo.getUnsyncedCompletedTracks().map { it.id })
        // Marking one track synced leaves the still-open survey IN_PROGRESS.
        assertEquals(FieldSurveyStatus.IN_PROGRESS.name, repo.getSurvey(open)!!.status)
    }
}
