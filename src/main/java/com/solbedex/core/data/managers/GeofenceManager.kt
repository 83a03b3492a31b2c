/*
 * Registers a caller-supplied list of geofences with the Play Services geofencing client,
 * reporting transitions through the caller's PendingIntent. setupManager hands the list to
 * applyList. applyList returns quietly without fine location permission, clears any geofences
 * already tied to that PendingIntent, then adds the new list in one GeofencingRequest. The outcome
 * of the add is only logged. A shared instance is kept in the companion object.
 */
package com.solbedex.core.data.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class GeofenceManager(val context: Context) {

    private var geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

    companion object {
        var instanceManager: GeofenceManager? = null

        // Builds the instance on the first call; later calls return it and ignore their context
        // argument.
        fun getInstance(context: Context): GeofenceManager {
            if (instanceManager == null) instanceManager = GeofenceManager(context)
            return instanceManager!!
        }
    }

    // -----------------------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun setupManager(fences: ArrayList<Geofence>, pendingIntent: PendingIntent) {
        Log.d("API", "Apply -1")
        applyList(fences, pendingIntent)
    }

    @SuppressLint("MissingPermission")
    private fun applyList(list: ArrayList<Geofence>, geofencePendingIntent: PendingIntent) {
        Log.d("API", "Apply 1")
        // Without ACCESS_FINE_LOCATION nothing is removed or added and the caller is not told.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Clearing first makes the new list replace the earlier set under this PendingIntent
        // instead of adding to it; an empty list leaves none registered.
        geofencingClient.removeGeofences(geofencePendingIntent)
        // Adding is skipped for an empty list, because a GeofencingRequest needs at least one
        // geofence.
        if (list.isNotEmpty()) {
            Log.d("API", "Apply 2")
            geofencingClient.addGeofences(
                getGeofencingRequest(list),
                geofencePendingIntent
            ).apply {
                addOnSuccessListener {
                    Log.d("API", "Apply 3")
                    Log.d("SolbedexService", "Added success")
                }
                addOnFailureListener { exception ->
                    Log.d("SolbedexService", "Added error - $exception")
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------

    private fun getGeofencingRequest(geofenceList: List<Geofence>): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // Geofences the device is already inside when they are added fire an enter transition
            // at once, instead of waiting for the next crossing.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(geofenceList)
        }.build()
    }
}
