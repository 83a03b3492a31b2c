/*
 * Forwards a last-known-location request to the repository, passing onSuccess through unchanged,
 * so whether and when it runs is up to the repository.
 */
package com.solbedex.core.domain.use_case.location_use_case

import android.location.Location
import com.solbedex.core.domain.repository.LocationRepository

class LocationUseCase(
    private val locationRepository: LocationRepository
) {
    operator fun invoke(onSuccess: (location: Location) -> Unit) {
        locationRepository.getLastKnownLocation(onSuccess)
    }
}
