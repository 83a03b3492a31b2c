/*
 * Builds fences from WKT in x y order, so x is longitude and y latitude, and calls
 * OfflineModeManager, FenceHelper, the storages and the worker directly without running jobs.
 * setUp resets singletons and stores an init fix at 52.2295, 21.0115 for the rules that read one.
 */
package com.solbedex

import android.content.Intent
import android.location.Location
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.core.data.data_source.preference_storages.GeofenceAPIStorage
import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.ActivityRecognitionManager
import com.solbedex.core.data.managers.ActivityRecognitionManager.ActivityState
import com.solbedex.core.presentation.services.solbedex_service.SolbedexGeofenceService
import com.solbedex.offline_mode.FenceHelper
import com.solbedex.offline_mode.OfflineData
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.offline_mode.Utilities
import com.vividsolutions.jts.io.WKTReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: distances, active fences, events, intervals, retries, activities. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wkt = WKTReader()

    /**
     * Wraps a WKT shape in a SolbedexFence with a derived name; radius defaults to 0, so only
     * point fences pass one, and the other fields stay empty, false or zero.
     */
    private fun fence(id: Long, type: String, geometry: String, radius: Float = 0f) =
        SolbedexFence(id, "fence-$id", type, wkt.read(geometry), radius, "", listOf(), false, 0)

    /**
     * Location takes latitude first, the reverse of WKT's order.
     */
    private fun location(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }

    @Before
    fun setUp() {
        resetSdkState()
        SolbedexDataStorage(context).initLocation = location(52.2295, 21.0115)
    }

    @Test
    fun insideAndNearestBorderForPolygonAndPointFences() {
        val square = fence(1, "Polygon", "POLYGON ((21.01 52.2285, 21.013 52.2285, 21.013 52.2305, 21.01 52.2305, 21.01 52.2285))")
        val manager = OfflineModeManager(context)

        // 111.3 m is 0.0010° of latitude, the gap to the north and south edges; the east and west
        // edges are 0.0015° away in degrees, so the border chosen is the one nearest in degrees.
        val inSquare = manager.getCurrentEvents(wkt.read("POINT (21.0115 52.2295)"), arrayOf(square))
        assertTrue(inSquare.insideFence)
        assertEquals(111.3, inSquare.nearestBorder, 1.0)

        // 50 m north of a point fence of radius 100: inside, 50 m from its border.
        val spot = fence(2, "Point", "POINT (21.02 52.24)", 100f)
        // 0.00045° of latitude at about 111 km per degree gives the 50 m.
        val nearSpot = manager.getCurrentEvents(wkt.read("POINT (21.02 52.24045)"), arrayOf(spot))
        assertTrue(nearSpot.insideFence)
        assertEquals(50.0, nearSpot.nearestBorder, 1.0)

        // Outside both fences, insideFence is false even with two fences to test.
        val outside = manager.getCurrentEvents(wkt.read("POINT (21.0115 52.2200)"), arrayOf(square, spot))
        assertFalse(outside.insideFence)
    }

    @Test
    fun aBeaconFenceIsExitedMoreThan100mAway() {
        // Builds one beacon fence at 21.02 52.24 and returns the event types its check yields for
        // the given point.
        fun events(point: String) = OfflineModeManager(context).getCurrentEvents(wkt.read(point), arrayOf(
            SolbedexFenceBeacon(4, "fence-4", "beacon", wkt.read("POINT (21.02 52.24)"), 0f, "uuid", 1, 2, "near", "", listOf(), false, 0)
        )).events.map { it.event?.eventType }
        // With a matching beacon stored and the point 0.0001°, about 11 m, away, the fence reports
        // entry.
        SolbedexDataStorage(context).setBeacons(arrayOf(SolbedexBeacon("uuid", 1, 2, "near", 0, 0)))
        assertEquals(listOf("entry"), events("POINT (21.02 52.2401)"))
        SolbedexDataStorage(context).setBeacons(null)
        // With the beacon list cleared and the point 0.002° north, about 222 m and past the 100 m
        // limit, the result is exit.
        assertEquals(listOf("exit"), events("POINT (21.02 52.242)"))
    }

    @Test
    fun timestampsAreInPerthTimeAndNullReadsAsZero() {
        // 08:00 on the string's clock reads as epoch zero, so the parser works eight hours ahead
        // of UTC; null maps to 0 rather than throwing.
        assertEquals(0L, Utilities.convertToMilliseconds("1970-01-01T08:00:00Z"))
        assertEquals(0L, Utilities.convertToMilliseconds(null))
    }

    @Test
    fun activeFenceIdsAreAddedOnceAndRemoved() {
        val storage = OfflineModeStorage(context)
        // Fence 2 is added twice and fence 1 removed; 2 must stay active and 1 must not, and after
        // 2 is removed currentFence reads -1.
        storage.addFences(listOf(1L, 2L))
        storage.addFences(listOf(2L))
        storage.removeActiveFences(listOf(1L))
        assertFalse(storage.hasActiveFence(1L))
        assertTrue(storage.hasActiveFence(2L))
        storage.removeActiveFence(2L)
        assertEquals(-1L, storage.currentFence)
    }

    @Test
    fun theFenceSetLastIsTheCurrentOne() {
        val storage = OfflineModeStorage(context)
        val api = GeofenceAPIStorage(context)
        // After 5, 7, 5 both storages hold the last value written, 5, the API storage keeping it
        // as a string.
        listOf(5L, 7L, 5L).forEach { storage.currentFence = it; api.setCurrentFence("$it") }
        assertEquals(5L, storage.currentFence)
        assertEquals("5", api.getCurrentFence())
    }

    @Test
    fun enterExitAndDwellKeepTheAccuracyMargin() {
        val square = fence(1, "Polygon", "POLYGON ((21.01 52.2285, 21.013 52.2285, 21.013 52.2305, 21.01 52.2305, 21.01 52.2285))")
        // Distances are signed, negative inside, and the second argument is the accuracy margin;
        // -5 m gives entry once, then null while still inside, and dwell once dwelled is set.
        val helper = FenceHelper(square, false)
        assertEquals("entry", helper.getEventPointPolygon(-5.0, 20f)?.eventType)
        assertNull(helper.getEventPointPolygon(-5.0, 20f))
        square.dwelled = true
        assertEquals("dwell", helper.getEventPointPolygon(-5.0, 20f)?.eventType)
        // 15 m outside lies within the 20 m margin and gives no event; 25 m lies beyond it and
        // gives exit.
        assertNull(helper.getEventPointPolygon(15.0, 20f))
        assertEquals("exit", helper.getEventPointPolygon(25.0, 20f)?.eventType)
    }

    @Test
    fun aPathAcrossALineCrossesIt() {
        // The line runs east to west along 52.23; a step from 52.229 to 52.231 at longitude 21.01
        // crosses it, a step to 52.2295 stays south of it.
        val line = FenceHelper(fence(3, "LineString", "LINESTRING (21.0 52.23, 21.02 52.23)"), false)
        val storage = SolbedexDataStorage(context)
        storage.previousLocation = location(52.229, 21.01)
        storage.currentLocation = location(52.231, 21.01)
        assertTrue(line.isCrossedLine(context, 0.0))
        storage.currentLocation = location(52.2295, 21.01)
        assertFalse(line.isCrossedLine(context, 0.0))
    }

    @Test
    fun scanningIntervalFollowsTheNearestBorder() {
        val manager = OfflineModeManager(context)
        val storage = SolbedexDataStorage(context)
        // Nearer borders give shorter intervals: 50 m gives 7, 200 m 10, 400 m 15, while 800 m and
        // Double.MAX_VALUE give -1; the message names the border so a failing case is identified.
        mapOf(50.0 to 7L, 200.0 to 10L, 400.0 to 15L, 800.0 to -1L, Double.MAX_VALUE to -1L).forEach { (border, interval) ->
            manager.notifyNearest(OfflineData(nearestBorder = border))
            assertEquals("border $border", interval, storage.scanningInterval)
        }
    }

    @Test
    fun installRetryIntervalsGrowThenHold() {
        val worker = TestListenableWorkerBuilder.from(context, SolbedexGeofenceService::class.java).build()
        // Each call advances the attempt count, so four calls in a row yield 30, 180, then 1800
        // held; clearAttempts starts again at 30.
        assertEquals(listOf(30, 180, 1800, 1800), List(4) { worker.getAttemptRetryInverval() })
        worker.clearAttempts()
        assertEquals(30, worker.getAttemptRetryInverval())
    }

    @Test
    fun stillIsIdleAndEveryOtherEnterIsMoving() {
        val states = mutableListOf<ActivityState?>()
        val manager = ActivityRecognitionManager.getInstance(context)!!
        manager.startActivityRecognition(object : ActivityRecognitionManager.ActivityStateListener {
            override fun onActivityStateChanged(state: ActivityState?) { states.add(state) }
        })
        // Broadcasts straight to the receiver's action string, so only the manager's mapping from
        // events to states is exercised.
        fun send(activity: Int, transition: Int) = context.sendBroadcast(ActivityTransitionResult.fillIntent(
            Intent("com.app.TRANSITIONS_RECEIVER_ACTION"), listOf(ActivityTransitionEvent(activity, transition, 0))))
        send(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        send(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        send(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        // Four events are sent but three states are expected: STILL gives idle, each other ENTER
        // gives moving, and this EXIT is not expected to add one.
        send(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        waitFor { states.size >= 3 }
        assertEquals(listOf(ActivityState.STATE_IDLE, ActivityState.STATE_MOVING, ActivityState.STATE_MOVING), states)
        manager.stopActivityRecognition()
    }
}
