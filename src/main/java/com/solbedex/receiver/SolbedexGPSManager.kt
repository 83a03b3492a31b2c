/*
 * Collects a short burst of fused location fixes each time a broadcast arrives and keeps the most
 * accurate one. onReceive maps the saved GPS priority setting and builds a GoogleApiClient. Once
 * the client connects, startLocationUpdate requests up to four fixes and arms a ten second timer.
 * Fixes pile up in mLocationArray, and processLocations runs on the fourth fix or when the timer
 * fires; it tears down the client and timer, then hands the best fix to updateLocation.
 * updateLocation writes the initial, previous and current locations to SolbedexDataStorage,
 * derives a speed and broadcasts NEW_CURRENT_LOCATION.
 */
package com.solbedex.receiver

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

@SuppressLint("MissingPermission")
class SolbedexGPSManager : BroadcastReceiver() {
    private val TAG = "SolbedexServiceNew"
    private var mCtx: Context? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Holds the expiration runnable posted in startLocationUpdate; stopLocationUpdate clears every
     * callback on it.
     */
    var mExpirationHandler = Handler()
    /**
     * Holds one of the LocationRequest priority constants, set in onReceive and read when the
     * request is built.
     */
    private var mPriority = 0
    private var mDevMode = false
    /**
     * Fixes from the current burst, appended by mLocationCallback and cleared by processLocations
     * after the best one is stored.
     */
    private val mLocationArray = ArrayList<Location>()

    override fun onReceive(context: Context, intent: Intent) {
        mDevMode = SolbedexSettingsManager.getInstance(context)!!.devMode
        if (mDevMode) Log.i(TAG, "Location update request accepted...")

        // Setting values 0, 1 and 2 select low power, balanced and high accuracy; any other value,
        // such as 3 or -1, falls back to balanced.
        when (SolbedexSettingsManager.getInstance(context)!!.GPSPriority) {
            0 -> {
                mPriority = LocationRequest.PRIORITY_LOW_POWER
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_LOW_POWER")
            }
            1 -> {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
            }
            2 -> {
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_HIGH_ACCURACY")
            }
            else -> {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                if (mDevMode) Log.d(TAG, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY")
            }
        }

        // The context must be stored before the client is built, because buildGoogleApiclient
        // reads mCtx and only logs when it is null.
        mCtx = context
        buildGoogleApiclient()
    }

    /**
     * Creates a fresh client on each call, replacing any earlier reference, and starts connecting
     * it; onReceive calls it, and so does processLocations after a burst with no fixes.
     */
    @Synchronized
    private fun buildGoogleApiclient() {
        if (mCtx != null) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient build")
            val builder = GoogleApiClient.Builder(mCtx!!)
            builder.addConnectionCallbacks(mConnectionCallback)
            builder.addOnConnectionFailedListener(mConnectionFailedCallback)
            builder.addApi(LocationServices.API)
            mGoogleApiClient = builder.build()
            connectGoogleApiclient()
        } else if (mDevMode) Log.i(TAG, "GoogleApiClient build error: Context is null")
    }

    /**
     * connect is called only when the client is neither connecting nor connected, so retries from
     * the callbacks below do not stack connection attempts.
     */
    private fun connectGoogleApiclient() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient!!.isConnecting && !mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.connect()
            }
        } else if (mDevMode) Log.i(TAG, "GoogleApiClient connection error: GoogleApiClient is null")
    }

    /**
     * On success the request starts; on suspension the same client is reconnected rather than
     * rebuilt.
     */
    private val mConnectionCallback: GoogleApiClient.ConnectionCallbacks = object : GoogleApiClient.ConnectionCallbacks {
        override fun onConnected(bundle: Bundle?) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient connection success!")
            startLocationUpdate()
        }

        override fun onConnectionSuspended(cause: Int) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient connection suspended! Reconnecting...")
            connectGoogleApiclient()
        }
    }

    /**
     * A failed connection retries with the existing client through connectGoogleApiclient.
     */
    private val mConnectionFailedCallback = GoogleApiClient.OnConnectionFailedListener {
        if (mDevMode) Log.d(TAG, "GoogleApiClient connection failed! Reconnecting...")
        connectGoogleApiclient()
    }

    private fun startLocationUpdate() {
        if (mDevMode) Log.i(TAG, "Starting location update...")
        // If the client is not connected here, it reconnects, and onConnected then runs this
        // method again.
        if (mGoogleApiClient!!.isConnected) {
            val locationRequest = LocationRequest()
            locationRequest.priority = mPriority
            // Fixes are requested every 1000 ms with a fastest interval of 0 ms, so the provider
            // may deliver them as soon as they are ready.
            locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
            locationRequest.fastestInterval = FASTEST_INTERVAL_IN_MILLISECONDS
            // numUpdates caps delivery at four fixes, the same count that triggers processing in
            // mLocationCallback.
            locationRequest.numUpdates = NUM_LOCATION_UPDATES

            // check permissions
            if (ActivityCompat.checkSelfPermission(mCtx!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mCtx!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                // With neither fine nor coarse permission, the client is disconnected and no timer
                // is posted, so this broadcast produces no stored location.
                if (mDevMode) Log.i(TAG, "Failed! Permission not granted")
                mGoogleApiClient!!.disconnect()
                return
            }

            // request location update
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient!!, mLocationCallback)
            // Removing the listener just before it is registered keeps a single registration when
            // a reconnect runs this path again.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient!!, locationRequest, mLocationCallback)
            // The last known fix is only logged; when it is null, reading latitude throws and the
            // catch block logs that instead.
            val mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient!!)
            try {
                if (mDevMode) Log.d(TAG, "Lat " + mLastLocation.latitude.toString())
                if (mDevMode) Log.d(TAG, "Long " + mLastLocation.longitude.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                if (mDevMode) Log.d(TAG, "mLastLocation is null")
            }

            // Location update will be processed on expiration
            mExpirationHandler.postDelayed(object : Runnable {
                // Runs after 10000 ms unless stopLocationUpdate has removed it, and processes
                // whatever fixes arrived, possibly fewer than four or none.
                override fun run() {
                    if (mDevMode) Log.i(TAG, "Location update time has expired.")
                    processLocations()
                }
            }, EXPIRATION_TIME_IN_MILLISECONDS.toLong())
        } else {
            if (mDevMode) Log.i(TAG, "Failed! GoogleApiClient is not connected. Reconnecting...")
            connectGoogleApiclient()
        }
    }

    private fun stopLocationUpdate() {
        if (mDevMode) Log.i(TAG, "Stopping location update...")
        // Cancelling the pending expiration runnable first keeps processLocations from running a
        // second time for the same burst.
        mExpirationHandler.removeCallbacksAndMessages(null)
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient!!, mLocationCallback)
                mGoogleApiClient!!.disconnect()
            }
            mGoogleApiClient!!.disconnect()
            // Clearing the reference leaves the next buildGoogleApiclient call to create a new
            // client.
            mGoogleApiClient = null
        }
    }

    private val mLocationCallback: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Each fix is appended, and with NUM_LOCATION_UPDATES at 4 the fourth one reaches the
            // threshold below.
            mLocationArray.add(location)
            if (mDevMode) Log.d(TAG, "Location array:")
            if (mDevMode) Log.d(TAG, mLocationArray.toString())

            // check if we have enough locations in array
            val numberOfLocations = mLocationArray.size
            if (mDevMode) Log.d(TAG, "Number of locations received: $numberOfLocations. We need at least: $NUM_LOCATION_UPDATES")
            if (numberOfLocations >= NUM_LOCATION_UPDATES) {
                // process locations
                if (mDevMode) Log.d(TAG, "processLocations")
                processLocations()
            }
        }
    }

    private fun processLocations() {
        // Stopping first ends the burst: the listener is removed, the timer is cancelled and the
        // client is disconnected and cleared.
        stopLocationUpdate()
        if (mDevMode) Log.d("mLocationArray:", mLocationArray.toString())

        // sort array by accuracy, most accurate first
        if (mLocationArray.size > 0) {
            if (mDevMode) Log.i(TAG, "Processing locations...")
            if (mDevMode) Log.d(TAG, "New Location is: " + mLocationArray[0])
            // Sorting puts the tightest fix first: accuracies of 12, 5 and 30 m sort to 5, 12, 30,
            // so the 5 m fix is stored.
            Collections.sort(mLocationArray, mLocationComparator)

            // update location with the best accuracy
            if (mCtx != null) {
                updateLocation(mCtx!!, mLocationArray[0])
            }
            mLocationArray.clear()
        } else {
            // create a new location request
            if (mDevMode) Log.i(TAG, "There are no locations available. Creating new location request...")
            // With no fixes, a new client is built and the whole cycle starts again, including a
            // new ten second timer once it connects.
            buildGoogleApiclient()
        }
    }

    private fun updateLocation(context: Context, location: Location) {
        if (mDevMode) Log.d(TAG, "Location has changed. Best accuracy = " + location.accuracy)

        // set new initial location if initial location is not set yet
        if (SolbedexDataStorage(context).initLocation == null) {
            if (mDevMode) Log.i(TAG, "Setting new initial location...")
            SolbedexDataStorage(context).initLocation = location
        } else {
            // set new current location and speed
            var lastLocation: Location? = SolbedexDataStorage(context).currentLocation
            // Until a current location exists, speed is measured against the initial location.
            if (lastLocation == null) {
                lastLocation = SolbedexDataStorage(context).initLocation
            }
            val time = location.time
            // Elapsed time in seconds, with its fraction: 12_500 ms gives 12.5.
            val elapsedTime =
                (time - lastLocation!!.time) / MILLISECONDS_PER_SECOND.toDouble()
            // Speed in metres per second is distance over elapsed time: 100 m over 12.5 s gives
            // 8.0.
            var calculatedSpeed =
                (lastLocation.distanceTo(location) / elapsedTime).toFloat()
            // Zero elapsed time divides to infinity, or to NaN when the distance is also zero, and
            // a fix older than the last one gives a negative value; each of these stores 0.
            if (calculatedSpeed.isNaN() || calculatedSpeed.isInfinite() ||calculatedSpeed < 0) {
                calculatedSpeed = 0f
            }
            location.speed = calculatedSpeed
            if (mDevMode) Log.i(TAG, "Setting new current location...")
            // The replaced fix moves to previousLocation before the new one becomes current.
            SolbedexDataStorage(context).previousLocation = lastLocation
            SolbedexDataStorage(context).currentLocation = location

            if (mCtx != null) {
                // send intent NEW_CURRENT_LOCATION
                val intent = Intent()
                // The intent carries only an action and no target component, so any receiver
                // registered for NEW_CURRENT_LOCATION can get it.
                intent.action = NEW_CURRENT_LOCATION
                intent.putExtra("Test", "test")
                mCtx!!.sendBroadcast(intent)
            } else if (mDevMode) {
                Log.i(TAG, "Can't send NEW_CURRENT_LOCATION intent: Context is null")
            }
        }
    }

    /**
     * Sorts in ascending order of accuracy; equal values return 0, and because Collections.sort is
     * stable, equal fixes keep their arrival order.
     */
    private val mLocationComparator =
        Comparator<Location> { o1, o2 ->
            // Compare location accuracy. The lower the number, the more radially accurate the location.
            if (o1.accuracy < o2.accuracy) {
                return@Comparator -1
            } else if (o1.accuracy > o2.accuracy) {
                return@Comparator 1
            } else {
                return@Comparator 0
            }
        }

    /**
     * Derived values: an update interval of 1000 ms, a fastest interval of 0 ms and an expiration
     * of 10 * 1000 = 10000 ms; four fixes end a burst early.
     */
    companion object {
        private const val MILLISECONDS_PER_SECOND = 1000
        private const val UPDATE_INTERVAL_IN_SECONDS = 1
        private const val UPDATE_INTERVAL_IN_MILLISECONDS = (MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS).toLong()
        private const val FASTEST_INTERVAL_IN_SECONDS = 0
        private const val FASTEST_INTERVAL_IN_MILLISECONDS = (MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS).toLong()
        private const val NUM_LOCATION_UPDATES = 4
        private const val EXPIRATION_TIME_IN_SECONDS = 10
        private const val EXPIRATION_TIME_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * EXPIRATION_TIME_IN_SECONDS
        const val NEW_INIT_LOCATION = "BroadcastGeoInitLocation"
        const val NEW_CURRENT_LOCATION = "BroadcastGeoCurrentLocation"
        const val READ_FENCES_FOR_OFFLINE = "BroadcastGeoCurrentLocationOffline"
    }
}
