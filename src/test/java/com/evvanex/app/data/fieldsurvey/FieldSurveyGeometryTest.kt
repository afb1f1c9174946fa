/*
 * Exercises FieldSurveyRepository and PathSmoothing against a fresh in-memory Room database. Each
 * test builds a walk in local metres east and north of a fixed origin, converts it to latitude and
 * longitude with flat-earth scale factors, and records it with startSurvey and one addPoint per
 * fix. It then calls completeSurvey and checks the stored status, point count, areas and
 * distances. Because the walks are laid out in metres, the expected areas can be written in square
 * metres. The last test calls the smoothing functions directly, with no database.
 */
package com.evvanex.app.data.fieldsurvey

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.evvanex.app.AppTestRunner

/** The field-survey rules a save rests on: enclosed area, perimeter closure, parcel overlap, smoothing. */
@RunWith(AppTestRunner::class)
class FieldSurveyGeometryTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own empty database, which
     * is closed in close(). Main-thread queries are allowed because runBlocking runs the DAO calls
     * on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), AppDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val repo = FieldSurveyRepository(db.fieldSurveyDao())

    @After fun close() = db.close()

    /**
     * All test geometry is placed around this origin.
     */
    private val lat0 = 23.0
    private val lon0 = 77.0
    /**
     * One degree of latitude is taken as 111 320 m. Longitude degrees shrink by cos(23°) ≈ 0.9205,
     * giving about 102 470 m each. Dividing metres by these factors gives degree offsets.
     */
    private val mPerDegLat = 111_320.0
    private val mPerDegLon = 111_320.0 * Math.cos(Math.toRadians(lat0))

    /** (x, y) metres east/north of the origin as (lat, lon). */
    private fun at(x: Double, y: Double) = (lat0 + y / mPerDegLat) to (lon0 + x / mPerDegLon)

    /** Corners of a square of [side] metres, walked in [steps] per edge. */
    private fun squareWalk(side: Double, steps: Int): List<Pair<Double, Double>> {
        // The fifth corner repeats the first, so zipWithNext yields the four closed edges of the
        // square.
        val corners = listOf(0.0 to 0.0, side to 0.0, side to side, 0.0 to side, 0.0 to 0.0)
        // Each edge contributes points from its start up to, but not including, its end. With side
        // 20 and 8 steps, that gives 4 × 8 = 32 points 2.5 m apart. The trailing at(0, 0.5) ends
        // the walk half a metre north of the start, so the total is 33 points and the loop is
        // never exactly closed.
        return corners.zipWithNext().flatMap { (a, b) ->
            (0 until steps).map { i ->
                val t = i / steps.toDouble()
                // Linear interpolation between the two corners at fraction t, which runs 0,
                // 1/steps, … up to (steps−1)/steps.
                at(a.first + (b.first - a.first) * t, a.second + (b.second - a.second) * t)
            }
        } + at(0.0, 0.5)
    }

    /**
     * Starts a survey in the given mode and adds each (lat, lon, segment) triple in order. Every
     * point gets accuracy 3 and timestamps 0, 1000, 2000 … ms. Returns the survey id for
     * completeSurvey.
     */
    private fun record(mode: FieldSurveyMode, walk: List<Triple<Double, Double, Int>>): Long = runBlocking {
        val id = repo.startSurvey("K-12", mode = mode)
        walk.forEachIndexed { i, (lat, lon, seg) ->
            repo.addPoint(id, lat, lon, accuracy = 3f, segmentIndex = seg, timestamp = 1_000L * i)
        }
        id
    }

    @Test
    fun closedWalkSavesCompletedWithItsAreaAndParcelOverlap() = runBlocking {
        // All 33 points of the 20 m square walk go in segment 0. The accepted area range, 330..410
        // m², brackets the square's 400 m².
        val id = record(FieldSurveyMode.CONTINUOUS, squareWalk(20.0, 8).map { Triple(it.first, it.second, 0) })
        // The parcel covers the western half of the square.
        val parcel = ParcelOverlay("Plot", listOf(ParcelRing("West", listOf(at(-5.0, -5.0), at(10.0, -5.0), at(10.0, 25.0), at(-5.0, 25.0)))))
        // The parcel spans x from −5 to 10 m. It therefore covers the square's strip from 0 to 10
        // m, so the overlap is expected to be half the area, within 10% of the area.
        val saved = repo.completeSurvey(id, parcel)!!
        assertEquals(FieldSurveyStatus.COMPLETED.name, saved.status)
        assertNotNull(saved.endedAt)
        assertEquals(33, saved.pointCount)
        val area = saved.enclosedAreaSquareMeters!!
        assertTrue("area $area", area in 330.0..410.0)
        val overlap = saved.parcelOverlapSquareMeters!!
        assertEquals(area / 2, overlap, area * 0.1)
        // The returned row must equal the one read back, so completeSurvey returns exactly what it
        // stored.
        assertEquals(saved, repo.getSurvey(id))
    }

    @Test
    fun fourStraightEdgesCloseThePerimeter() = runBlocking {
        // The last corner stops 1 m short of the origin. Each edge is its own segment (0–3) and is
        // given only its two end points, 8 points in all. The 30 × 30 m outline is expected to
        // enclose 900 m², give or take 60.
        val corners = listOf(at(0.0, 0.0), at(30.0, 0.0), at(30.0, 30.0), at(0.0, 30.0), at(0.0, 1.0))
        val walk = (0 until 4).flatMap { edge ->
            val (a, b) = corners[edge] to corners[edge + 1]
            listOf(Triple(a.first, a.second, edge), Triple(b.first, b.second, edge))
        }
        val saved = repo.completeSurvey(record(FieldSurveyMode.EDGE, walk))!!
        assertEquals(FieldSurveyStatus.COMPLETED.name, saved.status)
        assertEquals(900.0, saved.enclosedAreaSquareMeters!!, 60.0)
    }

    @Test
    fun openOrShortWalkSavesIncompleteWithoutArea() = runBlocking {
        // Eleven points 5 m apart due east make a straight 50 m line. It encloses nothing, so the
        // survey is INCOMPLETE with no area, and its path and straight-line distances are both 50
        // m.
        val line = (0..10).map { at(it * 5.0, 0.0) }.map { Triple(it.first, it.second, 0) }
        val saved = repo.completeSurvey(record(FieldSurveyMode.CONTINUOUS, line))!!
        assertEquals(FieldSurveyStatus.INCOMPLETE.name, saved.status)
        assertNull(saved.enclosedAreaSquareMeters)
        assertEquals(50.0, saved.pathDistanceMeters, 0.5)
        assertEquals(50.0, saved.straightDistanceMeters, 0.5)
    }

    @Test
    fun smoothingKeepsEndsAndRemovesJitterBelowTolerance() {
        // Twenty-one points 2 m apart east alternate between 0 and 0.4 m north. The 1 m tolerance
        // exceeds the 0.4 m zigzag, so the smoothed path must stay within 0.05 m of the line. That
        // offset is measured by turning latitude back into metres north.
        val jittery = (0..20).map { at(it * 2.0, if (it % 2 == 0) 0.0 else 0.4) }
        val smooth = PathSmoothing.smoothPath(jittery, simplifyToleranceMeters = 1.0)
        assertEquals(jittery.first(), smooth.first())
        assertEquals(jittery.last(), smooth.last())
        val maxOffset = smooth.maxOf { (it.first - lat0) * mPerDegLat }
        assertTrue("offset $maxOffset", maxOffset < 0.05)
        // For this open line, buildSmoothedLoopDisplay returns null.
        assertNull(PathSmoothing.buildSmoothedLoopDisplay(jittery))
    }
}
