/*
 * Runs one GPS scan per scheduled action. It builds a GPSClientManager and blocks for
 * LOCATION_SCANNING_INTERVAL seconds while fixes are gathered into preferences, then stops
 * scanning. It then takes the most accurate stored fix, saves it as the last fix and passes it on
 * for speed and fence processing. The service is put in the foreground before each start is
 * handled.
 */
package com.solbedex.core.presentation.services.background_location

import android.content.Intent
import android.util.Log
import com.solbedex.Config
import com.solbedex.core.presentation.services.general.ScheduledService
import com.solbedex.core.sendLog
import java.util.concurrent.TimeUnit

class GPSClassicService(
) : ScheduledService() {
    override fun action() {
        Log.d("GPS", "GPS classic service started")
        readLocation()
    }

    private fun readLocation() {
        Log.d("GPS", "GPS classic Start action $interval")
        val preferenceHelper = PreferenceHelper(this)
        val gpsClientManager = GPSClientManager(this)
        gpsClientManager.buildGoogleApiClient()
        // Blocks the thread running action; fixes arrive through the manager's callback during
        // this wait, and scanning stops only after it ends.
        TimeUnit.SECONDS.sleep(Config.LOCATION_SCANNING_INTERVAL)
        gpsClientManager.stopScanning()
        val bestGPS = preferenceHelper.getBestGPS()
        // When no fix beat the empty slot during the wait, nothing is saved, processed or logged.
        if (bestGPS != null) {
            // Cleared so the next run starts empty, because saveIfBestGPS only replaces a stored fix
            // with a smaller accuracy radius.
            preferenceHelper.clearBestGPS()
            preferenceHelper.saveLastGPS(bestGPS)
            gpsClientManager.processLocation(bestGPS)
            sendLog("Location received service - $bestGPS")
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startWithForeground(2002, "GPS scanning in progress")
        return super.onStartCommand(intent, flags, startId)
    }
}
