/*
 * Walks through one session with the SDK as a host app would and prints each outcome; apart from
 * its waitFor conditions it asserts nothing. After start it waits for registered geofences, then
 * reads the install id, fence list and distance from stored settings and the host's recorded
 * broadcasts. The instance-id and fence updates are each confirmed by polling the server or the
 * broadcast count. The GPS job is run with the host moved, and stop is confirmed by the onStopped
 * callback before the host stops.
 */
package com.solbedex.example

import android.content.Intent
import com.google.android.gms.location.GeofencingClient
import com.solbedex.SolbeDex
import com.solbedex.TestHost
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.presentation.services.background_location.GPSJobService
import com.solbedex.runJob
import com.solbedex.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An example host app, run under Robolectric against the server stand-in: it configures and
 * starts the SDK, updates the instance id and the fences, moves, stops, and prints what came back.
 * Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val context = RuntimeEnvironment.getApplication()
    private val host = TestHost(context)

    /**
     * Describes the newest distance broadcast; last() throws when none has arrived, so this is
     * called only after the geofence wait.
     */
    private fun lastDistance() = host.received("SOLBEDEX_NEW_DISTANCE_NEW").last()
        .let { "distance ${it.getStringExtra("distance")} m, inside ${it.getBooleanExtra("inside", false)}" }

    @Test
    fun run() {
        host.start()
        println("server: ${host.server.baseUrl()}")
        SolbeDex.Builder(context, "example-app-key", host.callback)
            .setUUID("example-device").setDevMode(true).setTags(mapOf("plan" to "demo"))
            .build()
        SolbeDex.start()
        waitFor(30) { GeofencingClient.getRegisteredGeofences().isNotEmpty() }
        val settings = SolbedexSettingsManager.getInstance(context)!!
        println("install id: ${settings.installID}")
        val fences = host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").last()
            .getParcelableArrayListExtra<SolbedexFenceView>("fences")!!
        println("fence list: ${fences.map { it.name }}")
        println("at start: ${lastDistance()}")
        println("registered geofences: ${GeofencingClient.getRegisteredGeofences().map { it.requestId }}")

        SolbeDex.updateInstanceId("example-messaging-id")
        waitFor { host.server.instanceIdOf(settings.installID) == "example-messaging-id" }
        println("server has instance id: ${host.server.instanceIdOf(settings.installID)}")

        SolbeDex.updateFences()
        // At least 2 because start already produced one list; any later list came after
        // updateFences.
        waitFor(30) { host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").size >= 2 }
        println("fence lists received after updateFences: ${host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").size}")

        // The device moves into the east square; the system runs the SDK's scheduled GPS scan.
        SolbedexDataStorage(context).scanningInterval = 10
        runJob(GPSJobService::class.java, Intent()) { host.moveTo(52.2295, 21.0150) }
        println("after moving: ${lastDistance()}")

        SolbeDex.stop()
        waitFor { host.callbacks.contains("onStopped") }
        println("callbacks: ${host.callbacks}")
        host.stop()
    }
}
