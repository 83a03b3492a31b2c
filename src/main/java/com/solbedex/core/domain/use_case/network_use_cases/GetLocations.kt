/*
 * Asks the fence service for the fences around one coordinate for an install id, passing every
 * argument straight to the repository with no range or null checks.
 */
package com.solbedex.core.domain.use_case.network_use_cases

import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.repository.APIRepository
import retrofit2.Response

class GetLocations(
    private val apiRepository: APIRepository
) {
    /**
     * The fences within radius metres of the point.
     */
    suspend operator fun invoke(installId: Long, latitude: Double, longitude: Double, radius: Float): Response<Array<LocationResponse>> {
        return apiRepository.getLocations(installId, latitude, longitude, radius)
    }
}
