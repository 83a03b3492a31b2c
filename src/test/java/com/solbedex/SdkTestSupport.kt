package com.solbedex

import android.os.Looper
import com.solbedex.core.data.managers.ActivityRecognitionManager
import com.solbedex.core.data.managers.GeofenceManager
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.managers.SolbedexDataManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The SDK keeps its state in per-process singletons; a test starts them afresh as a new process
 * would.
 */
fun resetSdkState() {
    fun clear(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    clear(SolbeDex::class.java, "mContext", null)
    clear(SolbeDex::class.java, "mInstanceId", "")
    clear(SolbeDex::class.java, "pendingIntent", null)
    clear(SolbeDex::class.java, "isCreated", false)
    SolbeDex.useCases = null
    SolbeDex.servicesNetworkRequests = null
    clear(SolbedexSettingsManager::class.java, "mInstance", null)
    clear(ActivityRecognitionManager::class.java, "mInstance", null)
    clear(SolbedexDataManager::class.java, "mInstance", null)
    GeofenceManager.instanceManager = null
}

/** Runs the main looper and waits, as a device would, until [done] holds or [seconds] pass. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    assertTrue("condition not met in $seconds s", done())
}
