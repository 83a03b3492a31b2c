/*
 * Test helpers that put the SDK in a fresh-process state and then drive it as a device would:
 * static state is cleared by reflection, TestHost supplies server, WorkManager, permissions,
 * position and a broadcast recorder, and job work runs on its own thread while the main looper and
 * its clock advance. Order matters: reset first, then start the host, then build the SDK, since
 * only the first build in a process persists.
 */
package com.solbedex

import android.os.Looper
import com.solbedex.core.data.managers.ActivityRecognitionManager
import com.solbedex.core.data.managers.GeofenceManager
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.classes.SolbedexFence
import com.solbedex.managers.SolbedexDataManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The SDK keeps its state in per-process singletons; a test starts them afresh as a new process
 * would.
 */
fun resetSdkState() {
    // set(null, value) writes a static field, reached by reflection because these fields are
    // private.
    fun clear(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    clear(SolbeDex::class.java, "mContext", null)
    clear(SolbeDex::class.java, "mInstanceId", "")
    clear(SolbeDex::class.java, "pendingIntent", null)
    clear(SolbeDex::class.java, "isCreated", false)
    // These two are settable directly, so no reflection is needed.
    SolbeDex.useCases = null
    SolbeDex.servicesNetworkRequests = null
    // Dropping each getInstance singleton makes the next call build one against the current
    // context.
    clear(SolbedexSettingsManager::class.java, "mInstance", null)
    clear(ActivityRecognitionManager::class.java, "mInstance", null)
    clear(SolbedexDataManager::class.java, "mInstance", null)
    GeofenceManager.instanceManager = null
    // JobIntentService caches each service's enqueuer with the JobScheduler of the first context.
    (androidx.core.app.JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper and its clock along with real time, as a device would, waiting, until [done] holds or [seconds] pass. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    // The deadline is real wall-clock time, while each pass also moves the looper's clock 50 ms,
    // so delayed main-thread work comes due as on a device.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (done()) return
        // Sleeping gives job and worker threads real time to progress between idles.
        Thread.sleep(50)
    }
    // One last check after the deadline, failing with the seconds that were allowed.
    assertTrue("condition not met in $seconds s", done())
}

/**
 * The host app's part of a run: the server stand-in the SDK is pointed at, WorkManager, location
 * permissions, a position near the server's fences, and a receiver for the SDK's broadcasts.
 */
class TestHost(val context: android.app.Application) {
    val server = fenceservice.FenceServiceStub(0)
    /**
     * Copy-on-write lists, so the receiver and callback can add entries while a test iterates
     * them.
     */
    val broadcasts = java.util.concurrent.CopyOnWriteArrayList<android.content.Intent>()
    val callbacks = java.util.concurrent.CopyOnWriteArrayList<String>()
    val callback = object : com.solbedex.callbacks.SolbedexServiceCallback {
        override fun onStarted() { callbacks.add("onStarted") }
        override fun onStopped() { callbacks.add("onStopped") }
        override fun onError(error: com.solbedex.classes.SolbedexError?) { callbacks.add("onError ${error?.code}") }
    }

    /**
     * gpsOn sets whether the GPS provider reports as enabled, so a test can start with GPS off.
     */
    fun start(gpsOn: Boolean = true) {
        server.start()
        // The fence API and the LTP API are both pointed at the same local server.
        com.solbedex.core.di.NetworkModule.baseUrl = server.baseUrl()
        com.solbedex.core.di.NetworkModule.ltpBaseUrl = server.baseUrl()
        // A two-thread executor runs WorkManager's work on its own threads alongside the test,
        // which waitFor then waits on.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(context,
            androidx.work.Configuration.Builder()
                .setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2)).build())
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.getSystemService(android.location.LocationManager::class.java))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, gpsOn)
        // The start position, 52.2295, 21.0115, is the point the activity test expects to be
        // inside a fence.
        moveTo(52.2295, 21.0115)
        val filter = android.content.IntentFilter()
        listOf("SOLBEDEX_NEW_DISTANCE_NEW", "SOLBEDEX_NEW_FENCE_LIST_NEW", "SolbedexActionBasic",
            "SolbedexActionData", "SolbedexLogMessage", "GEOFENCE_ENTER_RECEIVED",
            "GEOFENCE_EXIT_RECEIVED", "BroadcastGeoInitLocation").forEach { filter.addAction(it) }
        context.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, intent: android.content.Intent) {
                broadcasts.add(intent)
            }
        }, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
    }

    fun moveTo(lat: Double, lon: Double) {
        val location = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        }
        // simulateLocation sets the LocationManager's last known location and notifies registered
        // listeners.
        shadowOf(context.getSystemService(android.location.LocationManager::class.java)).simulateLocation(location)
    }

    fun received(action: String) = broadcasts.filter { it.action == action }

    fun stop() = server.stop()
}

/**
 * Runs a JobIntentService's work on a thread of its own, as the system does once the job is
 * scheduled, while the main looper runs; [meanwhile] is called on each turn.
 */
fun runJob(service: Class<out androidx.core.app.JobIntentService>, intent: android.content.Intent,
           meanwhile: () -> Unit = {}) {
    // Building the service through Robolectric runs onCreate before any work is handled.
    val job = org.robolectric.Robolectric.buildService(service).create().get()
    // onHandleWork is protected, so it is reached by reflection and invoked directly, skipping the
    // enqueue path.
    val work = androidx.core.app.JobIntentService::class.java
        .getDeclaredMethod("onHandleWork", android.content.Intent::class.java).apply { isAccessible = true }
    val thread = Thread { work.invoke(job, intent) }.apply { start() }
    // The loop ends when the work thread finishes, or after 30 s, when waitFor fails the test.
    waitFor(30) { meanwhile(); !thread.isAlive }
}

/** The services whose jobs wait in the JobScheduler. */
fun pendingJobs(context: android.content.Context) =
    context.getSystemService(android.app.job.JobScheduler::class.java)!!.allPendingJobs.map { it.service.className }

/** Stores the server stand-in's fence data as the SDK stores a fetched fence list. */
fun storeServerFences(context: android.content.Context): Array<SolbedexFence> {
    // fences.json comes from the test resources; only its "layers" object is stored, as
    // jsonFences.
    val data = com.google.gson.JsonParser.parseString(
        SdkTestSupport::class.java.getResource("/fenceservice/fences.json")!!.readText()).asJsonObject
    val storage = com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage(context)
    storage.jsonFences = data.getAsJsonObject("layers").toString()
    // Reading fences back yields the parsed array, which also goes to
    // SolbedexDataStorage.setFences before being returned.
    return storage.fences!!.also {
        com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage(context).setFences(it)
    }
}

/**
 * Gives getResource a class to resolve against, since top-level functions have none of their own.
 */
private object SdkTestSupport
