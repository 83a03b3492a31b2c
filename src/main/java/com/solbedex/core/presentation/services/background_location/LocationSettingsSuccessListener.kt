/*
 * Links a successful location settings check to GPSClientManager.requestLocationUpdate, the step
 * that starts fused location updates. The response is not inspected, and the request passed in is
 * only held.
 */
package com.solbedex.core.presentation.services.background_location

import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnSuccessListener

internal class LocationSettingsSuccessListener(private val request:LocationSettingsRequest,
                                               private val manager: GPSClientManager
):
    OnSuccessListener<LocationSettingsResponse?> {
    override fun onSuccess(response: LocationSettingsResponse?) {
        manager.requestLocationUpdate()
    }
}
