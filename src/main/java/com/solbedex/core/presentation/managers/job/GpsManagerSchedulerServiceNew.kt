/*
 * Runs a scheduled job that gathers a short burst of fused location fixes, keeps the most accurate
 * one, gives it a speed measured against the last stored fix, and saves it in SolbedexDataStorage.
 * scheduleGpsUpdateTask queues the job. onStartJob reads dev mode and GPS priority from
 * SolbedexSettingsManager, then startLocationUpdate registers the callback and a 10 second expiry
 * timer. Whichever comes first, the third fix or the timer, calls processLocations, which stops
 * updates and either stores the best fix or requests again if nothing arrived. The fix list and
 * the isUpdating flag live in the companion object, so every instance of the service shares them.
 */
package com.solbedex.core.presentation.managers.job

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat

import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Collections

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("LongLogTag")
@Keep
class GpsManagerSchedulerServiceNew : JobService() {

    // Establish timing for update
    private val tag = TAG
    private val MILLISECONDS_PER_SECOND = 1000
    /**
     * 1000 * 0.5 gives an update interval of 500 ms.
     */
    private val UPDATE_INTERVAL_IN_SECONDS = 0.5
    private val UPDATE_INTERVAL_IN_MILLISECONDS =
        (MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS).toLong()
    /**
     * With 0 here, the fastest interval works out to 0 ms, so the provider may deliver fixes as
     * fast as it has them.
     */
    private var FASTEST_INTERVAL_IN_SECONDS = 0
    private val FASTEST_INTERVAL_IN_MILLISECONDS =
        (MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS).toLong()
    /**
     * Serves both as the request's update cap and as the count that ends collection early in the
     * callback.
     */
    private val NUM_LOCATION_UPDATES = 3
    private val EXPIRATION_TIME_IN_SECONDS = 10
    /**
     * 10 * 1000 = 10000 ms before processLocations runs with whatever fixes have arrived.
     */
    private val EXPIRATION_TIME_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * EXPIRATION_TIME_IN_SECONDS
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * the expiry runnable runs there.
     */
    private val mExpirationHandler = Handler()
    /**
     * Filled from settings in onStartJob before startLocationUpdate reads it.
     */
    private var mPriority = 0

    private var mDevMode = false

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    // Smallest accuracy radius (most accurate fix) first
    private val mLocationComparator = Comparator<Location> { location, otherLocation ->
        when {
            location.accuracy < otherLocation.accuracy -> -1
            location.accuracy > otherLocation.accuracy -> 1
            else -> 0
        }
    }
    // Define a listener that responds to location updates
    private val mLocationListener = object : LocationCallback() {
        // Each result adds only its latest fix. Reaching three fixes ends collection before the
        // expiry timer fires.
        override fun onLocationResult(locationResult: LocationResult) {
            // Add the new location to the array of locations collected
            mLocationArray.add(locationResult.lastLocation)
            if (mDevMode) Log.d(tag, "Location array:")
            if (mDevMode) Log.d(tag, mLocationArray.toString())
            val numberOfLocations = mLocationArray.size
            if (mDevMode) Log.d(
                tag,
                "Number of locations received: " + numberOfLocations + ". We need at least: " + NUM_LOCATION_UPDATES
            )
            if (numberOfLocations >= NUM_LOCATION_UPDATES)
                processLocations()
        }
    }

    private fun startLocationUpdate() {

        if (mDevMode) Log.i(tag, "AAAAAAA Starting location update...")

        val locationRequest = LocationRequest()
        locationRequest.priority = mPriority
        locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        locationRequest.fastestInterval = FASTEST_INTERVAL_IN_MILLISECONDS
        locationRequest.numUpdates = NUM_LOCATION_UPDATES

        // Collection needs only one of fine or coarse permission. With neither, isUpdating is
        // cleared so a later job can try again.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (mDevMode) Log.i(tag, "Failed! Permission not granted")
            isUpdating = false
            return
        }

        // Unregisters the callback from any earlier client and again from the new one, so a
        // repeated call does not leave the same callback registered twice.
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
        mFusedLocationClient?.requestLocationUpdates(
            locationRequest,
            mLocationListener,
            Looper.getMainLooper()
        )

        // If fewer than three fixes come within 10000 ms, this processes the partial list. With an
        // empty list, processLocations calls startLocationUpdate again, so the cycle repeats every
        // 10 s until a fix arrives.
        mExpirationHandler.postDelayed({
            if (mDevMode) Log.i(tag, "Location update time has expired.")
            processLocations()
        }, EXPIRATION_TIME_IN_MILLISECONDS.toLong())
    }

    private fun stopLocationUpdate() {
        if (mDevMode) Log.i(tag, "Stopping location update...")
        // Cancelling the pending expiry keeps the timer from running processLocations a second
        // time after the third fix has already been handled.
        mExpirationHandler.removeCallbacksAndMessages(null)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
    }

    private fun processLocations() {
        stopLocationUpdate()
        if (mDevMode) Log.d("mLocationArray:", mLocationArray.toString())
        if (mLocationArray.size > 0) {
            if (mDevMode) Log.i(tag, "Processing locations...")
            if (mDevMode) Log.d(tag, "New Location is: ${mLocationArray[0]}")
            // Sorts ascending by accuracy radius. For example, radii 12, 5 and 8 put the 5 m fix
            // first. Collections.sort is stable, so on a tie the earlier fix wins.
            Collections.sort(mLocationArray, mLocationComparator)
            val bestLocation = mLocationArray[0]
            updateLocation(bestLocation)
            // The list is shared in the companion object, so it is emptied here to let the next
            // run start from nothing.
            mLocationArray.clear()
        } else {
            if (mDevMode) Log.i(tag, "There are no locations available. Creating new location request...")
            startLocationUpdate()
        }
    }
    private fun updateLocation(location: Location) {
        if (mDevMode) Log.d(tag, "Location has changed. Best accuracy = ${location.accuracy}")
        // The very first fix is stored only as the initial location, and no speed is computed for
        // it.
        if (SolbedexDataStorage(applicationContext).initLocation == null) {
            if (mDevMode) Log.i(tag, "Setting new initial location...")
            SolbedexDataStorage(applicationContext).initLocation = location
            isUpdating = false
        } else {
            // The reference point is the last current fix, or the initial fix if no current fix
            // has been saved yet.
            val prevLocation = SolbedexDataStorage(applicationContext).currentLocation
                ?: SolbedexDataStorage(applicationContext).initLocation!!
            // For example, fixes 10000 ms apart give 10.0 s, and 50 m of distance then yields 5.0
            // m/s.
            val timeDiff = (location.time - prevLocation.time) / MILLISECONDS_PER_SECOND.toDouble()  // In seconds
            var speed = (prevLocation.distanceTo(location) / timeDiff).toFloat()
            // Equal timestamps divide by zero and give Infinity or NaN. An earlier timestamp gives
            // a negative value. Each of these is stored as 0.
            speed = if (java.lang.Float.isNaN(speed) || java.lang.Float.isInfinite(speed) || speed < 0) 0f else speed
            location.speed = speed
            if (mDevMode) Log.i(tag, "Setting new current location...")
            // Shifts the history: the old reference becomes previousLocation and the new fix
            // becomes currentLocation.
            SolbedexDataStorage(applicationContext).previousLocation = prevLocation
            SolbedexDataStorage(applicationContext).currentLocation = location
            isUpdating = false
        }
    }
    override fun onStopJob(params: JobParameters?): Boolean {
        stopLocationUpdate()
        // Returning false asks the scheduler not to reschedule this job.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // While a run is in progress, further starts do nothing and return at once.
        if (!isUpdating) {
            isUpdating = true
            mDevMode = SolbedexSettingsManager.getInstance(applicationContext)!!.devMode
            if (mDevMode) Log.i(tag, "Location update request accepted...")
            // Settings values 0, 1 and 2 map to low power, balanced and high accuracy. Any other
            // value falls back to balanced.
            when (SolbedexSettingsManager.getInstance(applicationContext)!!.GPSPriority) {
                0 -> {
                    mPriority = LocationRequest.PRIORITY_LOW_POWER
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_LOW_POWER")
                }

                1 -> {
                    mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
                }

                2 -> {
                    mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    if (mDevMode) Log.d(tag, "Set priority to PRIORITY_HIGH_ACCURACY")
                }

                else -> {
                    mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                    if (mDevMode) Log.d(
                        tag,
                        "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY"
                    )
                }
            }
            startLocationUpdate()
            jobFinished(params, false)
        }
        // Returning false tells the scheduler that no work is still pending for this job.
        return false
    }

    companion object {
        private const val TAG = "SolbedexGpsManagerSchedulerService"
        /**
         * Kept static so the collected fixes and the busy flag are the same for every service
         * instance the system creates.
         */
        private val mLocationArray = ArrayList<Location>()
        private var isUpdating = false

        fun scheduleGpsUpdateTask(context: Context, devMode: Boolean = false) {
            val serviceComponent =
                ComponentName(context, GpsManagerSchedulerServiceNew::class.java)
            Log.d("SolbedexService", "service name - $serviceComponent")

            // A fixed job id of 21 makes a new schedule replace any pending job with that id. An
            // override deadline of 0 lets the job run as soon as possible.
            val builder = JobInfo.Builder(21, serviceComponent)
                .setOverrideDeadline(0);

            val jobScheduler =
                context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val result = jobScheduler.schedule(builder.build())
            // Success is logged only in dev mode. A failed schedule is not reported.
            if (devMode && result == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "GPS update job service has been scheduled successfully!")
            }
        }
    }
}
