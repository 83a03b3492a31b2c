/*
 * Declares the suspending remote calls the app makes: getting and updating an install id, fetching
 * locations within a radius of a point, posting observations and exceptions, and authenticating
 * with and reading fences from the LTP server. Each call returns a Retrofit Response, so callers
 * must check isSuccessful themselves and handle a body that may be null.
 */
package com.solbedex.core.domain.repository

import com.solbedex.core.domain.model.service_classes.ExceptionRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.model.service_classes.ObservationRequest
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.domain.model.service_classes.UpdateInstanceIDRequest
import com.solbedex.rest.AuthRequest
import com.google.gson.JsonObject
import retrofit2.Response

interface APIRepository {
    suspend fun getInstallId(request: GetInstallIDRequest): Response<GetInstallIDResponse>
    suspend fun updateInstanceId(installId: Long, request: UpdateInstanceIDRequest): Response<GetInstallIDResponse>
    suspend fun getLocations(install_id: Long, latitude: Double, longtitude: Double, radius: Float): Response<Array<LocationResponse>>
    suspend fun sendObservation(request: ObservationRequest): Response<ObservationResponse>
    suspend fun sendException(request: ExceptionRequest): Response<Any>
    /**
     * A Response<Void> has no body to read, so success can only be judged from the status.
     */
    suspend fun authLTPServer(request: AuthRequest): Response<Void>
    suspend fun getFencesLTP(token: String): Response<JsonObject>
}
