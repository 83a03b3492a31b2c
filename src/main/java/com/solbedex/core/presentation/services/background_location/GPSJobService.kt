/*
 * Runs one scheduled location pass: it starts location scanning, blocks its thread for the
 * configured number of seconds, and then stops scanning. It then takes whatever best fix is stored
 * in preferences, moves it into the last-fix slot, and hands it on for processing and logging.
 */
package com.solbedex.core.presentation.services.background_location

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.solbedex.Config
import com.solbedex.core.presentation.services.general.ScheduledJobService
import com.solbedex.core.sendLog
import java.util.concurrent.TimeUnit

class GPSJobService : ScheduledJobService() {

    override fun action() {
        Log.d("GPS", "GPS job service started")
        readLocation()
    }

    private fun readLocation() {
        Log.d("GPS", "GPS Start action $interval")

        val preferenceHelper = PreferenceHelper(this)
        val gpsClientManager = GPSClientManager(this)
        gpsClientManager.buildGoogleApiClient()
        // Sleeping blocks the worker thread, so the scan window lasts LOCATION_SCANNING_INTERVAL
        // seconds.
        TimeUnit.SECONDS.sleep(Config.LOCATION_SCANNING_INTERVAL)
        gpsClientManager.stopScanning()

        // algorithm of getting best location in the last time period
        val bestGPS = preferenceHelper.getBestGPS()
        // This is null when no best fix was stored by the time scanning stopped, and then the pass
        // ends without processing anything.
        if (bestGPS != null) {
            // The best slot is emptied before the fix is kept as the last fix, so the next pass
            // only sees fixes stored after this one.
            preferenceHelper.clearBestGPS()
            preferenceHelper.saveLastGPS(bestGPS)
            gpsClientManager.processLocation(bestGPS)
            sendLog(
                "Location received job - " + bestGPS
            )
        }
    }

    companion object {
        private const val JOB_ID = 1003

        /**
         * JobIntentService identifies this class by job id 1003, and every piece of work enqueued
         * for the class has to use that same id.
         */
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, GPSJobService::class.java, JOB_ID, work)
        }
    }
}
