/*
 * Collects fixes from the fused location provider and turns the most accurate one into stored
 * locations and geofence events. buildGoogleApiClient creates the clients and connects.
 * onConnected then checks location settings, and only the success listener calls
 * requestLocationUpdate, so updates start after both steps succeed. Each fix passes through
 * onLocationChanged into saveIfBestGPS, which keeps the most accurate one in PreferenceHelper. A
 * caller later calls stopScanning, reads that fix and hands it to processLocation, which stores
 * previous and current locations with a derived speed and runs handleFences.
 */
package com.solbedex.core.presentation.services.background_location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.solbedex.classes.SolbedexFence
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.offline_mode.OfflineData
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.offline_mode.Utilities
import com.solbedex.services.NotificationSender
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

/**
 * Registers itself as the client's connection and failure callbacks, so connection events return
 * to this instance.
 */
class GPSClientManager(
        val context: Context
) :
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    protected var mGoogleApiClient:GoogleApiClient? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mSettingsClient: SettingsClient? = null
    /**
     * Set only in onConnected; requestLocationUpdate reads it, so updates must not be requested
     * before a connection succeeds.
     */
    private lateinit var mLocationRequest: LocationRequest
    protected var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private var mCurrentLocation:Location? = null
    /**
     * Kept as text and compared with "0.0" in onLocationChanged to spot a fix at exactly zero
     * latitude and longitude.
     */
    private var latitude = "0.0"
    private var longitude = "0.0"
    private var stopFunction: (() -> Unit)? = null
    private var scannedTimes = 0
    private var startedMode = 0

    /**
     * Creates the fused client, settings client and callback before connecting, because
     * onConnected and requestLocationUpdate rely on them. Calling it again replaces every client
     * and the callback.
     */
    fun buildGoogleApiClient() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        mSettingsClient = LocationServices.getSettingsClient(context)
        mGoogleApiClient = GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()
        // Passes only the latest fix of each result batch on to onLocationChanged; earlier fixes
        // in the same batch are dropped.
        mLocationCallback = object :LocationCallback(){
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                mCurrentLocation = locationResult.lastLocation
                if(mCurrentLocation!=null){
                    onLocationChanged(mCurrentLocation!!)
                }
            }
        }

        connectGoogleClient()
    }

    /**
     * Connects only when Play services report SUCCESS; otherwise it just logs, onConnected never
     * runs and no fixes are collected.
     */
    private fun connectGoogleClient() {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(context)
        if (result == ConnectionResult.SUCCESS) mGoogleApiClient?.connect()
        else Log.e("GPSClient", "Google client connect failed")
    }


    /**
     * Requests high-accuracy fixes every 500 ms, then checks device location settings against that
     * request before any updates are asked for.
     */
    override fun onConnected(bundle: Bundle?) {
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = 500
        mLocationRequest.fastestInterval = 500
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        builder.setAlwaysShow(true)
        val settingsRequest = builder.build()
        if (settingsRequest != null && mSettingsClient != null) {
            mSettingsClient!!.checkLocationSettings(settingsRequest)
                    .addOnSuccessListener(LocationSettingsSuccessListener(settingsRequest, this))
                    .addOnFailureListener(LocationSettingsFailureListener)
                    .addOnCanceledListener(LocationSettingsCanceledListener)
        }
    }

    /**
     * Goes ahead when fine or coarse permission is granted; when neither is granted it only logs.
     */
    internal fun requestLocationUpdate(){
        if (ActivityCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("GPSClientManager","GPS permissions error") }
        else {
            // Fixes are delivered on the calling thread's looper, or on the main looper when the
            // caller is a job thread without one (it sleeps while the fixes arrive).
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            if(mFusedLocationClient!=null && mLocationCallback!=null && looper!=null) {
                mFusedLocationClient!!.requestLocationUpdates(
                        mLocationRequest, mLocationCallback!!,
                        looper
                )
            }
        }
    }
    /**
     * Reconnects the existing client, which leads back to onConnected and a fresh settings check.
     */
    override fun onConnectionSuspended(cause: Int) {
        connectGoogleClient()
    }

    /**
     * Rebuilds every client and the callback instead of reusing them, and buildGoogleApiClient
     * then connects again.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        buildGoogleApiClient()
    }

    override fun onLocationChanged(location: Location) {
        Log.d("New service","Location GPS Changed Latitude : " + location.latitude.toString() + "\t"
                + "Longitude : " + location.longitude.toString() + "\t" + "Accuracy : "
                + location.accuracy.toString() + "\t" + "Provider : "
                + location.provider + "\t" + "Altitude : " + location.altitude
        )

        latitude = java.lang.Double.toString(location.latitude)
        longitude = java.lang.Double.toString(location.longitude)
        // A fix at exactly 0.0, 0.0 is treated as invalid: it is not saved, and updates are
        // requested again.
        if (latitude.equals("0.0", ignoreCase = true) && longitude.equals("0.0", ignoreCase = true)
        ) requestLocationUpdate()
        else {
            saveIfBestGPS(location)
            Log.d("New service",
                "Location GPS : " + location.latitude + "\tLongitude : "
                        + location.longitude + "\tAccuracy : " + location.accuracy
                        + "\tAltitude : " + location.altitude
            )
        }

        // A stored scanning interval of -1 stops scanning after the first fix of any kind,
        // including a 0.0, 0.0 one.
        val solbedexDataStorage = SolbedexDataStorage(context)
        val delay = solbedexDataStorage.scanningInterval
        if (delay==-1L) stopScanning()
    }

    /**
     * Keeps whichever fix has the smaller accuracy radius. With a stored radius of 12, a new
     * accuracy of 8 replaces it, while 12 or 15 leaves it. With nothing stored, any fix is saved.
     */
    private fun saveIfBestGPS(location: Location) {
        val preferenceHelper = PreferenceHelper(context)
        val lastGPS = preferenceHelper.getBestGPS()
        if (lastGPS == null) preferenceHelper.saveBestGPS(
                GPSLocation(
                    location.latitude.toFloat(), location.longitude.toFloat(),
                    location.accuracy, Utilities.getCurrentTime(), location.altitude
                )
            )
        else if (lastGPS.radius > location.accuracy) preferenceHelper.saveBestGPS(
            GPSLocation(
                location.latitude.toFloat(), location.longitude.toFloat(),
                location.accuracy, Utilities.getCurrentTime(), location.altitude
            )
        )
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}


    override fun onProviderDisabled(provider: String) {
        TODO("Not yet implemented")
    }

    override fun onProviderEnabled(provider: String) {
        TODO("Not yet implemented")
    }

    /**
     * Removes the update callback and disconnects; the null checks let it run before
     * buildGoogleApiClient without dereferencing null.
     */
    fun stopScanning() {
        if (mLocationCallback != null) mFusedLocationClient?.removeLocationUpdates(mLocationCallback!!)
        if (mGoogleApiClient != null) mGoogleApiClient!!.disconnect()
    }

    /**
     * Turns a stored GPSLocation into a Location and derives speed from the previously stored
     * location. It saves both, then checks fences. When no current location is stored it falls
     * back to initLocation; with neither, nothing is saved and no fences run.
     */
    fun processLocation(gpsLocation: GPSLocation) {
        var prevLocation: Location?
        var currentLocation: Location?
        currentLocation = Location("")
        currentLocation.latitude = gpsLocation.lat.toDouble()
        currentLocation.longitude = gpsLocation.lon.toDouble()
        currentLocation.accuracy = gpsLocation.radius
        currentLocation.time = Utilities.convertToMilliseconds(gpsLocation.time)
        val solbedexDataStorage = SolbedexDataStorage(context)
        prevLocation = solbedexDataStorage.currentLocation
        if (prevLocation == null) prevLocation = solbedexDataStorage.initLocation
        if (currentLocation != null && prevLocation != null) {
            // Milliseconds are divided as Long before conversion, so the interval is in whole
            // seconds. For example, 2500 ms gives 2 s, and 30 m over that gives 15 m/s; under one
            // second the interval is 0.
            val timeInterval: Double = ((currentLocation.time - prevLocation.time) / 1000).toDouble()
            val speedInMeter: Double = prevLocation.distanceTo(currentLocation) / timeInterval
            var speed = speedInMeter.toFloat()
            // Infinite, NaN or negative speeds, as from a 0 s interval or a time earlier than the
            // previous one, are stored as 0.
            if (java.lang.Float.isNaN(speed) || java.lang.Float.isInfinite(speed) || speed < 0) speed = 0f
            currentLocation.speed = speed
            // The old location becomes previousLocation before the new one overwrites
            // currentLocation, because handleFences reads currentLocation back from storage.
            solbedexDataStorage.previousLocation = prevLocation
            solbedexDataStorage.currentLocation = currentLocation
            handleFences()
        }
    }

    /**
     * Builds a WKT point from the stored current location and asks OfflineModeManager for events
     * at that point against the stored fences.
     */
    private fun handleFences() {
        val currentLocation = SolbedexDataStorage(context).currentLocation
        val fences: Array<SolbedexFence>? = SolbedexDataStorage(context).getFences()
        SolbedexDataStorage(context).getBeacons()
        // Without stored fences, nothing is evaluated or sent.
        if (fences == null) return
        // WKT lists x before y, so longitude comes first.
        val locationText =
            "POINT (" + currentLocation?.longitude.toString() + " " + currentLocation?.latitude.toString() + ")"
        val wktReader = WKTReader()
        try {
            val locationPoint: Geometry = wktReader.read(locationText)
            val offlineModeManager = OfflineModeManager(context)
            val resOffline: OfflineData = offlineModeManager.getCurrentEvents(locationPoint, fences)
            offlineModeManager.notifyNearest(resOffline)
            // A line-crossing notification is sent only for a positive id.
            if (resOffline.lineCrossedId > 0) {
                NotificationSender.sendLineCrossedEvent(context, resOffline.lineCrossedId)
            }
            Log.d("API", "triggered events - " + resOffline.events)
            for (event in resOffline.events) NotificationSender.sendTriggeredOfflineEvent(
                context,
                event
            )
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }
}
