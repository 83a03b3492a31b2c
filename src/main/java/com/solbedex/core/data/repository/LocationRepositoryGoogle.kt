/*
 * Reads the fused location provider's last known location and passes it to a callback, but only
 * after checking location permission.
 */
package com.solbedex.core.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import com.solbedex.core.domain.repository.LocationRepository
import com.google.android.gms.location.LocationServices

class LocationRepositoryGoogle(val context: Context) : LocationRepository {
    override fun getLastKnownLocation(onSuccess: (Location) -> Unit) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Either the fine or the coarse permission is enough. With neither one, the method
            // returns without ever calling onSuccess.
            return
        }
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        // The result arrives asynchronously. Only the success listener is attached, so on failure
        // or a null location onSuccess is never called.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                // The last known location may be null.
                if (location != null) {
                    onSuccess(location)
                }
            }
    }
}
