/*
 * Runs the SDK's background jobs end to end under Robolectric: geofence transitions switching GPS
 * scanning on and off, a GPS scan that reports and reschedules, the scheduler job, the
 * short-interval loop, the init-location alarm and activity transitions. Each test resets
 * singletons, starts a TestHost that serves fences and records broadcasts, and builds the SDK with
 * its callback; jobs are enqueued by firing PendingIntents and run with runJob.
 */
package com.solbedex

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.presentation.services.background_location.GPSJobService
import com.solbedex.core.presentation.services.background_location.GetInitLocationService
import com.solbedex.core.presentation.services.general.GPSServiceWakeUpper
import com.solbedex.managers.job.GpsManagerSchedulerService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = TestHost(context)
    /**
     * A getter, so each use looks the AlarmManager up afresh.
     */
    private val alarms get() = shadowOf(context.getSystemService(android.app.AlarmManager::class.java))

    @Before
    fun setUp() {
        resetSdkState()
        host.start()
        SolbeDex.Builder(context, "app-key", host.callback).build()
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Reads every broadcast recorded for the application, unlike host.received, which sees only
     * what its receiver took in.
     */
    private fun sent(action: String) = shadowOf(context).broadcastIntents.filter { it.action == action }

    @Test
    fun geofenceEnterStartsScanningAndExitStopsIt() {
        SolbeDex.setupSDK(context)
        val api = SolbeDex.useCases!!.geofencesAPIUseCases
        // Stores the server's fences, turns them into geofences and registers them with the SDK's
        // PendingIntent, so the geofencing client holds a west-square entry to fire.
        runBlocking { api.saveFences(api.getGeofencesFence(storeServerFences(context)), SolbeDex.getSolbedexPendingIntent()) }
        val west = GeofencingClient.getRegisteredGeofences().first { it.requestId == "west-square" }
        val triggered = SolbeDex.useCases!!.sharedPreferenceUseCases.getAllCurrentFencesAPI

        // Fires the registered PendingIntent with one transition on west-square, idles the looper
        // so the receiver enqueues the job, checks the job is pending and returns that intent for
        // runJob.
        fun fire(transition: Int): Intent {
            GeofencingClient.getRegisteredPendingIntent()!!
                .send(context, 0, GeofencingEvent.fillIntent(Intent(), transition, listOf(west), Location("gps")))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(pendingJobs(context).contains(GeofenceTransitionsJobIntentService::class.java.name))
            return shadowOf(context).broadcastIntents.last()
        }

        // Entering sets the scanning interval to 10 and schedules GPSJobService; the enter
        // broadcast names the fence and is limited to this package.
        runJob(GeofenceTransitionsJobIntentService::class.java, fire(Geofence.GEOFENCE_TRANSITION_ENTER))
        assertEquals(10L, SolbedexDataStorage(context).scanningInterval)
        assertTrue(pendingJobs(context).contains(GPSJobService::class.java.name))
        assertEquals("[west-square]", sent("GEOFENCE_ENTER_RECEIVED").single().getStringExtra("fences"))
        assertEquals(context.packageName, sent("GEOFENCE_ENTER_RECEIVED").single().`package`)
        assertEquals(listOf("west-square"), triggered())

        // Exit sets the interval back to -1 and empties the triggered list; waitFor gives the exit
        // broadcast time to arrive.
        runJob(GeofenceTransitionsJobIntentService::class.java, fire(Geofence.GEOFENCE_TRANSITION_EXIT))
        waitFor { sent("GEOFENCE_EXIT_RECEIVED").isNotEmpty() }
        assertEquals(-1L, SolbedexDataStorage(context).scanningInterval)
        assertTrue(triggered().isEmpty())

        // A sticky restart of the service form delivers no intent.
        val service = org.robolectric.Robolectric.buildService(GeofenceTransitionsService::class.java).create().get()
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }

    @Test
    fun gpsScanReportsDistanceAndEnterThenSchedulesTheNextScan() {
        // Seeds the fences, an init fix about 100 s old and interval 10, so the scan has a
        // previous position to derive speed from and a reason to reschedule.
        storeServerFences(context)
        SolbedexDataStorage(context).initLocation = Location("gps").apply {
            latitude = 52.2200; longitude = 21.0115; time = System.currentTimeMillis() - 100_000 }
        SolbedexDataStorage(context).scanningInterval = 10

        // moveTo runs on every waitFor turn, so a fresh fix at 52.2295, 21.0115 is there while the
        // job waits for location.
        runJob(GPSJobService::class.java, Intent()) { host.moveTo(52.2295, 21.0115) }
        val distance = host.received("SOLBEDEX_NEW_DISTANCE_NEW").last()
        assertTrue(distance.getBooleanExtra("inside", false))
        val enter = host.received("SolbedexActionBasic").map {
            it.getSerializableExtra("SolbedexActionBasicContent") as SolbedexActionBasic }.single()
        assertEquals("west-square" to "entry", enter.title to enter.body)
        // 1056 m from the init location in about 100 s.
        assertEquals(10.5, SolbedexDataStorage(context).currentLocation!!.speed.toDouble(), 0.5)

        // With a positive interval the scan leaves an alarm aimed at GPSServiceWakeUpper; firing
        // it and idling the looper must queue GPSJobService again.
        val next = alarms.nextScheduledAlarm!!.operation!!
        assertEquals(GPSServiceWakeUpper::class.java.name, shadowOf(next).savedIntent.component!!.className)
        next.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(pendingJobs(context).contains(GPSJobService::class.java.name))

        // At -1 a finished scan sets no alarm.
        SolbedexDataStorage(context).scanningInterval = -1
        runJob(GPSJobService::class.java, Intent())
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun gpsUpdateJobStoresAFixWhenFewerThanAskedForArrive() {
        // onStartJob runs with null parameters; one fix plus 11 s of looper time must be enough
        // for the job to store it as initLocation though it asked for more.
        org.robolectric.Robolectric.buildService(GpsManagerSchedulerService::class.java).create().get().onStartJob(null)
        host.moveTo(52.2300, 21.0115)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        assertEquals(52.2300, SolbedexDataStorage(context).initLocation!!.latitude, 1e-6)
    }

    @Test
    fun shortIntervalScanLoopsOneAtATimeAndStopsAtMinusOne() {
        SolbedexDataStorage(context).setFences(null)
        SolbedexDataStorage(context).scanningInterval = 1
        // Each scan logs "GPS job service started" under tag GPS, so the count is the number of
        // scans that actually began.
        val scans = { ShadowLog.getLogsForTag("GPS").count { it.msg == "GPS job service started" } }
        runJob(GPSJobService::class.java, Intent())
        runJob(GPSJobService::class.java, Intent())
        waitFor { scans() > 0 }
        // After -1, six seconds leave room for further rounds at interval 1, yet the count must
        // stay at 1.
        SolbedexDataStorage(context).scanningInterval = -1
        Thread.sleep(6000)
        assertEquals(1, scans())
    }

    @Test
    fun initLocationAlarmStoresLocationAndBroadcastsIt() {
        // Firing the init-location PendingIntent and idling the looper must leave a queued
        // GetInitLocationService job.
        com.updateInitLocationPI(context).send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(pendingJobs(context).contains(GetInitLocationService::class.java.name))

        runJob(GetInitLocationService::class.java, Intent())
        assertEquals(52.2295, SolbedexDataStorage(context).initLocation!!.latitude, 1e-6)
        assertTrue(host.received("BroadcastGeoInitLocation").isNotEmpty())
    }

    @Test
    fun activityTransitionsReachTheRunningWorker() {
        // The test waits up to 30 s for an inside distance report, so the started worker is
        // running before any activity event is sent.
        SolbeDex.start()
        waitFor(30) { host.received("SOLBEDEX_NEW_DISTANCE_NEW").any { it.getBooleanExtra("inside", false) } }

        // Sends one ENTER transition through the PendingIntent registered with
        // ActivityRecognitionClient, waits for a new basic action and returns its title.
        fun transition(activity: Int): String {
            val before = host.received("SolbedexActionBasic").size
            ActivityRecognitionClient.getRegisteredPendingIntent()!!.send(context, 0,
                ActivityTransitionResult.fillIntent(Intent(),
                    listOf(ActivityTransitionEvent(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))))
            waitFor { host.received("SolbedexActionBasic").size > before }
            return (host.received("SolbedexActionBasic").last()
                .getSerializableExtra("SolbedexActionBasicContent") as SolbedexActionBasic).title
        }

        // IN_VEHICLE counts as moving: action type 3, interval 10 and a queued GPS job.
        assertEquals("MOVING started", transition(DetectedActivity.IN_VEHICLE))
        assertEquals(3, SolbedexDataStorage(context).getActionType())
        assertEquals(10L, SolbedexDataStorage(context).scanningInterval)
        assertTrue(pendingJobs(context).contains(GPSJobService::class.java.name))

        // STILL counts as idle: action type 1 and interval -1.
        assertEquals("IDLE started", transition(DetectedActivity.STILL))
        assertEquals(1, SolbedexDataStorage(context).getActionType())
        assertEquals(-1L, SolbedexDataStorage(context).scanningInterval)
        SolbeDex.stop()
    }
}
