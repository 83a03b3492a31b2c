package com.solbedex.managers.job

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
import androidx.core.app.ActivityCompat
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.Collections

/**
 * Control class that runs GPS location updates
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("LongLogTag")
internal class GpsManagerSchedulerService : JobService() {

    private val serviceTag = "SolbedexServiceNew"

    private val MILLISECONDS_PER_SECOND = 1000

    // An interval in seconds for getting location updates
    private val UPDATE_INTERVAL_IN_SECONDS = 1

    // Update interval in milliseconds
    private val UPDATE_INTERVAL_IN_MILLISECONDS =
        (MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS).toLong()

    // The fastest update interval in seconds
    private var FASTEST_INTERVAL_IN_SECONDS = 0

    // The fastest update interval in milliseconds
    private val FASTEST_INTERVAL_IN_MILLISECONDS =
        (MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS).toLong()

    // Number of location updates
    private val NUM_LOCATION_UPDATES = 5

    // Time interval for location updates
    private val EXPIRATION_TIME_IN_SECONDS = 10

    // Time interval in milliseconds for location updates
    private val EXPIRATION_TIME_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * EXPIRATION_TIME_IN_SECONDS

    // Handler to stop location update
    private val mExpirationHandler = Handler()

    // Priority of GPS request
    private var mPriority: Int = 0


    // Flag to enable debug mode
    private var mDevMode: Boolean = false

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    companion object {
        private const val TAG = "SolbedexGpsManagerSchedulerService"

        // Array of recieved locations
        private val mLocationArray = ArrayList<Location>()

        /**
         * Guards onStartJob against overlapping runs. It is cleared when permission is missing and
         * after each stored location.
         */
        private var isUpdating = false

        fun scheduleGpsUpdateTask(context: Context, devMode: Boolean = false) {
            val serviceName = ComponentName(context, GpsManagerSchedulerService::class.java)
            // The job id is fixed at 21, so scheduling again replaces any pending job with that id
            // rather than queueing a second one. The override deadline of 100_000 ms makes the job
            // run within 100 s even with no other constraints.
            val jobInfo = JobInfo.Builder(21, serviceName)
                .setOverrideDeadline(100_000)
                .build()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val resultCode = scheduler.schedule(jobInfo)
            if (devMode && resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "GPS update job service has been scheduled successfully!")
            }
        }
    }

    // Location settings
    private fun startLocationUpdate() {
        if (mDevMode) Log.i(serviceTag, "BBBBBBB Starting location update...")
        val mLocationRequest =
            LocationRequest().apply {
                // setNumUpdates uses the same count that onLocationResult waits for, so a full
                // request yields exactly enough fixes to trigger processing.
                setPriority(mPriority)
                // Interval between updates
                setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                // Fastest update interval
                setFastestInterval(FASTEST_INTERVAL_IN_MILLISECONDS)
                // Update count
                setNumUpdates(NUM_LOCATION_UPDATES)
            }
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        {
            if (mDevMode) Log.i(serviceTag, "Failed! Permission not granted")
            isUpdating = false
            return
        }
        // Detaches the listener from any earlier client before the field is replaced, so one
        // listener never receives results from two requests.
        if (mFusedLocationClient !== null) mFusedLocationClient!!.removeLocationUpdates(mLocationListener)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
        // Updates are requested only when the current thread has a Looper, because results are
        // delivered on that Looper.
        Looper.myLooper()?.let {
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationListener, it)
        }
        // If fewer fixes than asked for arrive in time, whatever was collected is processed.
        mExpirationHandler.postDelayed({
            if (mDevMode) Log.i(serviceTag, "Location update time has expired.")
            processLocations()
        }, EXPIRATION_TIME_IN_MILLISECONDS.toLong())
    }

    // Stop location updates
    private fun stopLocationUpdate() {
        if (mDevMode) Log.i(serviceTag, "Stopping location update...")
        mExpirationHandler.removeCallbacksAndMessages(null)
        mFusedLocationClient?.removeLocationUpdates(mLocationListener)
    }

    // Here we are processing all locations we get from requests
    private fun processLocations() {
        // Stops updates first, so no callback can add to the array while it is sorted and cleared.
        stopLocationUpdate()
        if (mDevMode) Log.d("mLocationArray:", mLocationArray.toString())

        if (mLocationArray.size > 0) {
            if (mDevMode) Log.i(serviceTag, "Processing locations...")

            if (mDevMode) Log.d(serviceTag, "New Location is: " + mLocationArray[0])

            // Sort location array based on its accuracy
            Collections.sort(mLocationArray, mLocationComparator)
            val newLocation = mLocationArray[0]
            updateLocation(newLocation)

            // Remove all locations to process it again
            mLocationArray.clear()

        } else {
            // If there are no locations in array means we've got nothing
            if (mDevMode) {
                Log.i(
                    serviceTag,
                    "There are no locations available. Creating new location request..."
                )
            }
            // With nothing collected, a fresh request is started instead of storing anything.
            startLocationUpdate()
        }
    }

    // Update location in data storage
    private fun updateLocation(location: Location) {
        if (mDevMode) Log.d(serviceTag, "Location has changed. Best accuracy = " + location.accuracy)

        // Set initial location if necessary
        if (SolbedexDataStorage(applicationContext).initLocation == null) {
            if (mDevMode) Log.i(serviceTag, "Setting new initial location...")
            SolbedexDataStorage(applicationContext).initLocation = location
            isUpdating = false
        } else {
            // Get the previous location
            var lastLocation: Location? = SolbedexDataStorage(applicationContext).currentLocation
            if (lastLocation == null) {
                // Falls back to the initial fix when there is no current one. The !! below relies
                // on initLocation having been non-null in the check above.
                lastLocation = SolbedexDataStorage(applicationContext).initLocation
            }

            // Get the time difference between the previous and new locations
            val timeSeconds =
                (location.time - lastLocation!!.time) / MILLISECONDS_PER_SECOND.toDouble()
            // Calculate the speed in m/s
            var speed = (lastLocation.distanceTo(location) / timeSeconds).toFloat()

            // Infinity, NaN and negative speeds are stored as 0 m/s.
            if (speed.isNaN() || speed.isInfinite() || speed < 0) speed = 0f
            location.speed = speed

            if (mDevMode) Log.i(serviceTag, "Setting new current location...")
            SolbedexDataStorage(applicationContext).previousLocation = lastLocation
            SolbedexDataStorage(applicationContext).currentLocation = location
            isUpdating = false

            if (applicationContext == null) {
                if (mDevMode) Log.i(
                    serviceTag,
                    "Can't send NEW_CURRENT_LOCATION intent: Context is null"
                )
            }
        }
    }

    private val mLocationListener = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Receive location array after every request and save it for further processing
            mLocationArray.add(result.lastLocation)
                if (mDevMode) Log.d(serviceTag, "Location array:")
                if (mDevMode) Log.d(serviceTag, mLocationArray.toString())
            val numberOfLocations = mLocationArray.size
            if (mDevMode) Log.d(serviceTag,
                    "Number of locations received: " + numberOfLocations + ". We need at least: " + NUM_LOCATION_UPDATES)
            // If the number of locations is equal to the number of updates required we process them
            if (numberOfLocations >= NUM_LOCATION_UPDATES) {
                processLocations()
            }
        }
    }

    // Location comparator to sort array of locaations, most accurate first
    private val mLocationComparator = Comparator<Location> { location, otherLocation -> if (location.accuracy < otherLocation.accuracy) -1 else if (location.accuracy > otherLocation.accuracy) 1 else 0 }

    override fun onStopJob(params: JobParameters?): Boolean {
            stopLocationUpdate()
        // Returning false means the system will not reschedule the job after it is stopped.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // A second start while an update is still in progress ends immediately without touching
        // the running request.
        if (isUpdating) return false
        isUpdating = true
        mDevMode = SolbedexSettingsManager.getInstance(applicationContext)!!.devMode

        if (mDevMode) Log.i(serviceTag, "Location update request accepted...")

        // Set priority of GPS location request
        when (SolbedexSettingsManager.getInstance(applicationContext)!!.GPSPriority) {
            0 -> {
                mPriority = LocationRequest.PRIORITY_LOW_POWER
                if (mDevMode) Log.d(serviceTag, "Set priority to PRIORITY_LOW_POWER")
            }
            1 -> {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                if (mDevMode) Log.d(serviceTag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
            }
            2 -> {
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY
                if (mDevMode) Log.d(serviceTag, "Set priority to PRIORITY_HIGH_ACCURACY")
            }
            else -> {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                if (mDevMode) Log.d(serviceTag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
            }
        }

        startLocationUpdate()
        // The job is reported finished at once with no reschedule. Collected fixes are handled
        // later through the location callback.
        jobFinished(params, false)
        return false
    }

}
