/*
 * Drives the jobs that EvvanexApplication wires together against StandInBackend.shared, a single
 * backend object shared by every test. Each test starts signed out, logs in by requesting an OTP
 * and verifying it with the code the backend last issued, then runs one job. A job runs through a
 * repository, a service or direct ApiClient calls, and the test checks the backend's records or
 * the cached result. Outbox replays, prefetches and track uploads finish off the test thread, so
 * the tests poll for them with eventually. The backend's unreachable flag is shared state and is
 * reset after every test.
 */
package com.evvanex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.TestNetwork
import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.network.ApiClient
import com.evvanex.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.util.UUID

/** The network half of the jobs, through the repositories and services that EvvanexApplication joins. */
@RunWith(AppTestRunner::class)
class BackendJobsTest {
    /**
     * The application object and its repositories are shared across tests. Tests use random survey
     * UUIDs and distinct khasra numbers so earlier records do not match later assertions.
     */
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val backend = StandInBackend.shared
    private val surveyor = "9876500002"
    private val supervisor = "9876500001"

    /**
     * Clears any session a previous test left behind.
     */
    @Before fun signedOut() = runBlocking { app.authRepository.logout() }

    /**
     * unreachable lives on the shared backend. If a test left it true, every later test would see
     * network failures.
     */
    @After fun reachable() {
        backend.unreachable = false
    }

    /**
     * requestOtp makes the backend issue a code, and lastOtp reads it back for verifyOtp.
     * getOrThrow turns any failure into a test error.
     */
    private fun login(mobile: String) = runBlocking {
        app.authRepository.requestOtp(mobile).getOrThrow()
        app.authRepository.verifyOtp(mobile, backend.lastOtp(mobile)!!).getOrThrow()
    }

    /**
     * Polls every 50 ms for up to 10 s, then fails with the name of what never happened.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Village 101, project 11 and department 10 match the location tree the other tests read.
     */
    private fun payload(uuid: String, khasra: String) = mapOf(
        "survey_uuid" to uuid, "village_id" to 101, "project_id" to 11, "department_id" to 10,
        "khasra_number" to khasra, "total_area" to 1.5, "acquired_area" to 0.5, "crop_type_id" to 1,
        "landowner_ids" to listOf(501), "state" to "submitted", "survey_date" to "2026-12-18",
    )

    @Test
    fun otpLoginRefusesWrongCodesAndStoresTheSession() = runBlocking {
        // An unregistered number is refused, with a message containing "not registered".
        val unknown = app.authRepository.requestOtp("9000000000")
        assertTrue(unknown.exceptionOrNull()!!.message!!.contains("not registered", ignoreCase = true))
        app.authRepository.requestOtp(surveyor).getOrThrow()
        // The code is "0000" unless that is the issued one, in which case it is "1111", so it is
        // always wrong.
        val wrong = app.authRepository.verifyOtp(surveyor, "0000".takeIf { it != backend.lastOtp(surveyor) } ?: "1111")
        assertEquals("Invalid OTP", wrong.exceptionOrNull()?.message)
        app.authRepository.verifyOtp(surveyor, backend.lastOtp(surveyor)!!).getOrThrow()
        // The stored session belongs to user 7 and carries a token.
        assertEquals("7", app.preferences.getString("user_id"))
        assertNotNull(app.preferences.getString("auth_token"))
    }

    @Test
    fun actingAsAnotherUserServesTheirTreeUntilStopped() = runBlocking {
        login(supervisor)
        // The supervisor sees departments 10, 20 and 30. Acting as user 8 narrows this to 10 and
        // 30, and clearing the act-as restores all three.
        assertEquals(listOf("10", "20", "30"), app.locationRepository.fetchDepartments().map { it.id }.sorted())
        app.authRepository.actAsUser(8).getOrThrow()
        assertEquals("8", app.preferences.getString("act_as_user_id"))
        assertEquals(listOf("10", "30"), app.locationRepository.fetchDepartments().map { it.id }.sorted())
        app.authRepository.clearActAs().getOrThrow()
        assertEquals(null, app.preferences.getString("act_as_user_id"))
        assertEquals(3, app.locationRepository.fetchDepartments().size)
    }

    @Test
    fun aFailedTreeRequestNeverServesTheLastActedAsUsersTree() = runBlocking {
        login(supervisor)
        app.authRepository.actAsUser(8).getOrThrow()
        assertEquals(listOf("10", "30"), app.locationRepository.fetchDepartments().map { it.id }.sorted())
        app.authRepository.clearActAs().getOrThrow()
        // The act-as is cleared, then the backend is made unreachable. fetchDepartments must
        // answer empty rather than fall back to user 8's departments fetched a moment earlier.
        backend.unreachable = true
        assertEquals(emptyList<Any>(), app.locationRepository.fetchDepartments())
    }

    @Test
    fun locationTreeAndDashboard() = runBlocking {
        login(surveyor)
        // Department 10 holds project 11, which holds villages 101 and 102. Village 102's
        // dashboard counts one survey, and that survey is rejected.
        assertEquals(listOf("11"), app.locationRepository.fetchProjects("10").map { it.id })
        assertEquals(listOf("101", "102"), app.locationRepository.fetchVillages("11").map { it.id }.sorted())
        val stats = app.locationRepository.fetchDashboard("102")!!
        assertEquals(1, stats.totalSurveys)
        assertEquals(1, stats.rejected)
    }

    @Test
    fun landownerIsCreatedAndListed() = runBlocking {
        login(surveyor)
        val draft = LandownerDraft(name = "Kamla Devi", fatherName = "Ram Lal", address = "Rampur")
        // A positive id means the backend created the landowner. The listing for "101" must then
        // contain it by id and name.
        val created = app.ownerRepository.createLandowner(draft, "101", "5", "51").getOrThrow()
        assertTrue(created.id > 0)
        assertTrue(app.ownerRepository.fetchLandowners("101").any { it.id == created.id && it.name == "Kamla Devi" })
    }

    @Test
    fun surveysAreCreatedOncePatchedSearchedAndDeleted() = runBlocking {
        login(surveyor)
        val repo = app.surveyRepository
        val uuid = UUID.randomUUID().toString()
        val id = repo.createSurvey(payload(uuid, "K-77/1")).getOrThrow()!!
        // Creating again with the same survey_uuid returns the same id, so a repeated create does
        // not add a second survey.
        assertEquals(id, repo.createSurvey(payload(uuid, "K-77/1")).getOrThrow())
        // The patch also sets state to "draft". As a result, the "pending" filter below no longer
        // returns the survey, while the khasra search does.
        repo.updateSurvey(id, mapOf("khasra_number" to "K-77/2", "state" to "draft")).getOrThrow()
        assertEquals(listOf(id), repo.fetchSurveys("101", "K-77", null).map { it.id })
        assertTrue(repo.fetchSurveys("101", null, "pending").none { it.id == id })
        assertEquals("K-77/2", repo.fetchSurvey(id)["khasra_number"])
        repo.deleteSurvey(id).getOrThrow()
        assertTrue(repo.fetchSurveys("101", "K-77", null).isEmpty())
    }

    @Test
    fun photosUploadThroughPresignedUrls() = runBlocking {
        login(surveyor)
        val id = app.surveyRepository.createSurvey(payload(UUID.randomUUID().toString(), "K-P1")).getOrThrow()!!
        // A few bytes written to app storage serve as the photo. The test then compares the bytes
        // the backend stored with the file's contents.
        val file = File(app.filesDir, "p1.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        val photo = SurveyPhoto("l1", file.toURI().toString(), file.absolutePath, "p1.jpg", 23.0, 77.0)
        app.surveyRepository.uploadPhotos(id, listOf(photo)).getOrThrow()
        val stored = backend.photosOf(id).single()
        assertArrayEquals(file.readBytes(), backend.photoBytes((stored["id"] as Number).toInt()))
    }

    @Test
    fun coalMbRecordAndDfccilKhasras() = runBlocking {
        login(supervisor)
        // Coal MB and DFCCIL khasras are called through ApiClient directly. One house line of 20 ×
        // 10 ft (200 sq ft) is posted for survey 2001 and read back. Then project 31's village 301
        // lists khasras D-55 and D-56.
        val url = ApiClient.apiUrl(ApiEndpoints.coalSurveyMb(2001))
        val lines = listOf(mapOf("detail_id" to 1.0, "length_ft" to 20.0, "width_ft" to 10.0, "area_sqft" to 200.0, "rate_per_sqft" to 1450.0))
        assertTrue(ApiClient.api.postByUrl(url, mapOf("survey_id" to 2001, "landowner_id" to 505, "house_lines" to lines)).isSuccessful)
        val mb = ApiClient.parseDataMap(ApiClient.api.getByUrl(url).body())
        assertEquals(200.0, ((mb["house_lines"] as List<*>).single() as Map<*, *>)["area_sqft"])
        val khasras = ApiClient.parseDataList(
            ApiClient.api.getByUrl(ApiClient.apiUrl(ApiEndpoints.DFCCIL_KHASRAS) + "?project_id=31&village_id=301").body(),
        )
        assertEquals(listOf("D-55", "D-56"), khasras.map { it["khasra_number"] }.sortedBy { it.toString() })
    }

    @Test
    fun outboxReplaysAnOfflineCreateAndUploadsFieldTracks() = runBlocking {
        login(surveyor)
        // Going offline first keeps the create in the outbox, so pendingCount is 1 right after
        // enqueueing.
        TestNetwork.offline(app)
        val uuid = UUID.randomUUID().toString()
        // The photo's file is not there at the first replay, so its upload fails after the create.
        val file = File(app.filesDir, "off-$uuid.jpg")
        val photo = SurveyPhoto("l1", file.toURI().toString(), file.absolutePath, file.name, 23.0, 77.0)
        app.outboxSyncService.enqueueCreateSurvey(uuid, payload(uuid, "K-OFF"), listOf(photo), "K-OFF", "101", "Rampur", "1.5", null)
        assertEquals(1, app.outboxSyncService.pendingCount.value)

        // Going online fires the connectivity callbacks, which start the replay. The create
        // reaches the backend, but the photo file does not exist yet. The entry therefore stays
        // pending with a lastError, and the count is still 1.
        TestNetwork.online(app)
        eventually("the replayed create") { backend.surveys().any { it["survey_uuid"] == uuid } }
        eventually("the failed photo upload") { runBlocking { app.outboxSyncService.listPendingSurveys() }.singleOrNull()?.lastError != null }
        assertEquals(1, app.outboxSyncService.pendingCount.value)
        // Writing the file and flushing again lets the upload succeed. The outbox empties, and the
        // backend still holds exactly one survey with this UUID, so the replay did not create it
        // twice.
        file.writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3))
        app.outboxSyncService.flushNow()
        eventually("an empty outbox") { app.outboxSyncService.pendingCount.value == 0 }
        assertEquals(1, backend.surveys().count { it["survey_uuid"] == uuid })
        assertEquals(file.name, backend.photosOf((backend.surveys().first { it["survey_uuid"] == uuid }["id"] as Number).toInt()).single()["filename"])

        // A local field track is linked to the replayed survey's server id. Its two points lie
        // 0.0001° of latitude apart, about 11 m. Once uploaded, trackSyncedAt is set and the
        // backend's track holds both points.
        val serverId = (backend.surveys().first { it["survey_uuid"] == uuid }["id"] as Number).toInt()
        val fs = app.fieldSurveyRepository
        val local = fs.startSurvey("K-OFF", odooSurveyId = serverId)
        fs.addPoint(local, 23.0, 77.0, timestamp = 1)
        fs.addPoint(local, 23.0001, 77.0, timestamp = 2)
        fs.completeSurvey(local)
        app.outboxSyncService.enqueueFieldSurveyTrack(local)
        eventually("the track upload") { runBlocking { fs.getSurvey(local)?.trackSyncedAt } != null }
        assertEquals(2, (backend.fieldTracks().single { it["local_id"] == fs.getSurvey(local)!!.localId }["points"] as List<*>).size)
    }

    @Test
    fun prefetchFillsTheCacheThatServesTheListOffline() = runBlocking {
        login(surveyor)
        // Saving the selection gives prefetchNow a village, 101, to fetch. Its surveys land in the
        // cache under "surveys_101".
        app.locationRepository.saveDepartment("10", "PWD")
        app.locationRepository.saveProject("11", "Ring Road")
        app.locationRepository.saveVillage("101", "Rampur", "51", "5", "Lucknow")
        TestNetwork.online(app)
        app.prefetchService.prefetchNow()
        eventually("the prefetched surveys") { runBlocking { app.cacheStore.getList("surveys_101") } != null }
        val online = app.surveyRepository.fetchSurveys("101", null, null).map { it.id }
        // With the backend unreachable, the same ids come from the cache. The "approved" filter is
        // applied to the cached list and yields survey 1001.
        backend.unreachable = true
        assertEquals(online, app.surveyRepository.fetchSurveys("101", null, null).map { it.id })
        assertEquals(listOf(1001), app.surveyRepository.fetchSurveys("101", null, "approved").map { it.id })
    }

    @Test
    fun form10PdfDownloads() = runBlocking {
        login(surveyor)
        // The first four bytes, read as ISO-8859-1, must spell the PDF header "%PDF".
        val pdf = ApiClient.downloadPdf(ApiEndpoints.form10Download("101", "11"))
        assertEquals("%PDF", String(pdf, 0, 4, Charsets.ISO_8859_1))
    }
}
