/*
 * Drives the whole SDK through TestHost: build with an app key and callback, start, then wait for
 * the install, the fence lists and the geofences registered through GeofencingClient. Every test
 * resets SDK state first and stops the host afterwards, and each test that starts the SDK stops it
 * again at its end. Besides a full start and stop, the tests cover starting with GPS off,
 * instance-id and fence updates after start, and a boot broadcast with only stored settings.
 */
package com.solbedex

import com.google.android.gms.location.GeofencingClient
import com.solbedex.core.data.managers.SolbedexSettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkerJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = TestHost(context)

    @Before
    fun setUp() = resetSdkState()

    @After
    fun tearDown() = host.stop()

    @Test
    fun startInstallsFetchesFencesRegistersGeofencesThenStopTearsDown() {
        host.start()
        SolbeDex.Builder(context, "app-key", host.callback).build()
        SolbeDex.start()

        waitFor(30) { GeofencingClient.getRegisteredGeofences().size == 3 }
        assertTrue(SolbedexSettingsManager.getInstance(context)!!.installID > 0)
        // Checked by identity: the geofences must be registered with the very PendingIntent object
        // the SDK returns.
        assertSame(SolbeDex.getSolbedexPendingIntent(), GeofencingClient.getRegisteredPendingIntent())
        assertEquals(3, host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").last()
            .getParcelableArrayListExtra<android.os.Parcelable>("fences")!!.size)
        val distance = host.received("SOLBEDEX_NEW_DISTANCE_NEW").last()
        assertTrue(distance.getBooleanExtra("inside", false))
        assertTrue(host.callbacks.contains("onStarted"))

        SolbeDex.stop()
        waitFor { host.callbacks.contains("onStopped") }
    }

    /**
     * Returns once the first fence list has been broadcast, so in the update tests a second list
     * can only come from the update.
     */
    private fun startAndWaitForFences() {
        host.start()
        SolbeDex.Builder(context, "app-key", host.callback).build()
        SolbeDex.start()
        waitFor(30) { host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").isNotEmpty() }
    }

    @Test
    fun startWithGpsOffReportsGpsError() {
        host.start(gpsOn = false)
        SolbeDex.Builder(context, "app-key", host.callback).build()
        SolbeDex.start()
        waitFor { host.callbacks.contains("onError GPS_ERROR") }
        SolbeDex.stop()
    }

    @Test
    fun updateInstanceIdReachesTheServer() {
        startAndWaitForFences()
        SolbeDex.updateInstanceId("fcm-token-2")
        val installId = SolbedexSettingsManager.getInstance(context)!!.installID
        waitFor { host.server.instanceIdOf(installId) == "fcm-token-2" }
        SolbeDex.stop()
    }

    @Test
    fun updateFencesFetchesThemAgain() {
        startAndWaitForFences()
        SolbeDex.updateFences()
        waitFor(30) { host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").size == 2 }
        SolbeDex.stop()
    }

    @Test
    fun bootInAFreshProcessInstallsAndFetches() {
        host.start()
        // The app key is stored and the SDK state is then reset, so the boot broadcast must start
        // the SDK from stored settings alone, without a Builder call.
        SolbedexSettingsManager.getInstance(context)!!.appKey = "app-key"
        resetSdkState()

        context.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED))
        waitFor(30) { host.received("SOLBEDEX_NEW_FENCE_LIST_NEW").isNotEmpty() }
        assertTrue(SolbedexSettingsManager.getInstance(context)!!.installID > 0)
        SolbeDex.stop()
    }
}
