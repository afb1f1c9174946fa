/*
 * Runs FieldSurveyTrackingService under Robolectric, with fine location granted and GPS fixes
 * simulated on the shadow LocationManager. walkAndComplete starts a survey, builds the service
 * from the intent that start queued, waits until it reports the survey as active, and feeds the
 * walk. It then sends the complete intent as a second start command and waits until the service
 * clears its id and stops itself. Fixes and task listeners arrive on the main looper, so every
 * wait idles it. The tests then read the points and the saved survey back from the repository. The
 * last test checks that GeoLocationHelper.currentLocation waits for a fresh fix when the last one
 * is stale.
 */
package com.evvanex.app.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.util.GeoLocationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The field-survey walk's host half: GPS fixes fed to the platform provider, recorded by the service. */
@RunWith(AppTestRunner::class)
class FieldSurveyTrackingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val repo = app.fieldSurveyRepository
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Each fix moves this clock forward one second. Both time (ms) and elapsedRealtimeNanos (ms ×
     * 1 000 000) follow it, so fixes are strictly increasing in time.
     */
    private var clock = System.currentTimeMillis()

    private val lat0 = 23.0
    private val lon0 = 77.0
    private val mPerDegLat = 111_320.0
    private val mPerDegLon = 111_320.0 * Math.cos(Math.toRadians(lat0))

    /**
     * Fine location is granted before each test.
     */
    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A GPS fix (x, y) metres east/north of the origin, a second after the previous one. */
    private fun fix(x: Double, y: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat0 + y / mPerDegLat
        longitude = lon0 + x / mPerDegLon
        accuracy = 3f
        clock += 1_000
        time = clock
        elapsedRealtimeNanos = clock * 1_000_000
    }

    /** Runs the main looper, where fixes and task listeners are delivered, until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        // Idles the main looper on every round, because that is where simulated fixes and
        // completion listeners are delivered. Gives up after 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts the service for a new survey, feeds [walk], then completes it; returns the survey id. */
    private fun walkAndComplete(walk: List<Location>): Long {
        val id = runBlocking { repo.startSurvey("K-17") }
        // minMoveMeters = 1.0 sets the distance below which the walk tests expect a fix not to be
        // recorded.
        FieldSurveyTrackingService.start(app, id, minMoveMeters = 1.0)
        // Robolectric does not run started services by itself. The test builds the service from
        // the intent that start queued and calls create and startCommand with start id 1.
        val service = Robolectric.buildService(FieldSurveyTrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Fixes are fed only once the service reports this survey as active, so none arrive before
        // recording starts.
        until("recording") { FieldSurveyTrackingService.activeSurveyId.value == id }
        walk.forEach { gps.simulateLocation(it) }
        shadowOf(Looper.getMainLooper()).idle()
        FieldSurveyTrackingService.complete(app)
        // The intent that complete queued is delivered as a second start command, with start id 2,
        // on the same service instance.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The service clears the active id, then stops itself, on its own thread.
        until("completion and stopSelf") {
            FieldSurveyTrackingService.activeSurveyId.value == null && shadowOf(service.get()).isStoppedBySelf
        }
        return id
    }

    @Test
    fun walkAroundAParcelRecordsMovedFixesAndCompletesWithItsArea() = runBlocking {
        // A 20 m square in 2.5 m steps, each followed by a 0.4 m jitter that must not be recorded.
        val corners = listOf(0.0 to 0.0, 20.0 to 0.0, 20.0 to 20.0, 0.0 to 20.0, 0.0 to 0.0)
        // 32 grid steps 2.5 m apart plus (0, 0.5) make 33 steps. Each step is followed by a fix
        // 0.4 m east of it, 66 fixes in all. Only the step fixes are expected as points: the
        // jitter lies 0.4 m from the last step, below the 1 m minimum.
        val steps = corners.zipWithNext().flatMap { (a, b) ->
            (0 until 8).map { i -> a.first + (b.first - a.first) * i / 8 to a.second + (b.second - a.second) * i / 8 }
        } + (0.0 to 0.5)
        val walk = steps.flatMap { (x, y) -> listOf(fix(x, y), fix(x + 0.4, y)) }
        val id = walkAndComplete(walk)

        val points = repo.getPoints(id)
        // The recorded points must be exactly the even-indexed fixes, in order, all in segment 0
        // with accuracy 3.
        assertEquals(walk.filterIndexed { i, _ -> i % 2 == 0 }.map { it.latitude to it.longitude }, points.map { it.latitude to it.longitude })
        assertTrue(points.all { it.segmentIndex == 0 && it.accuracy == 3f })
        val saved = repo.getSurvey(id)!!
        assertEquals(FieldSurveyStatus.COMPLETED.name, saved.status)
        assertEquals(33, saved.pointCount)
        val area = saved.enclosedAreaSquareMeters!!
        assertTrue("area $area", area in 330.0..410.0)
    }

    @Test
    fun walkTooShortToEncloseAnythingCompletesIncomplete() = runBlocking {
        // Five fixes 3 m apart due east give 12 m of path and enclose nothing. All 5 are recorded,
        // and the survey completes as INCOMPLETE with no area.
        val id = walkAndComplete((0..4).map { fix(it * 3.0, 0.0) })
        val saved = repo.getSurvey(id)!!
        assertEquals(FieldSurveyStatus.INCOMPLETE.name, saved.status)
        assertNull(saved.enclosedAreaSquareMeters)
        assertEquals(5, saved.pointCount)
        assertEquals(12.0, saved.pathDistanceMeters, 0.2)
    }

    @Test
    fun currentLocationAnswersWithAFreshFixWhenTheLastOneIsStale() {
        // The only known fix is two minutes old. The test waits until currentLocation has
        // registered a GPS request, then delivers a fresh fix. The answer must be that fresh fix,
        // not the stale one.
        gps.simulateLocation(fix(0.0, 0.0).apply { time = System.currentTimeMillis() - 120_000 })
        val answer = CoroutineScope(Dispatchers.IO).async { GeoLocationHelper.currentLocation(app) }
        until("the location request") { gps.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        val fresh = fix(5.0, 5.0).apply { time = System.currentTimeMillis() }
        gps.simulateLocation(fresh)
        until("the answer") { answer.isCompleted }
        val point = runBlocking { answer.await() }!!
        assertEquals(fresh.latitude, point.latitude, 1e-9)
        assertEquals(fresh.longitude, point.longitude, 1e-9)
    }
}
