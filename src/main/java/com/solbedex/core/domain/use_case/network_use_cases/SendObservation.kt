/*
 * Posts one observation, a GPS reading with the beacons seen and the host's tags, under the
 * install id, and returns the server's ObservationResponse inside a Retrofit Response for the
 * caller to check.
 */
package com.solbedex.core.domain.use_case.network_use_cases

import com.solbedex.core.domain.model.service_classes.BeaconData
import com.solbedex.core.domain.model.service_classes.GPSData
import com.solbedex.core.domain.model.service_classes.ObservationRequest
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.domain.repository.APIRepository
import retrofit2.Response

class SendObservation(
    private val apiRepository: APIRepository
) {
    suspend operator fun invoke(gpsData: GPSData, beacons: Array<BeaconData>, tags: Map<String, String>, installId: Long): Response<ObservationResponse> {
        return apiRepository.sendObservation(ObservationRequest(gpsData, beacons, tags, installId))
    }
}
