/*
 * Implements APIRepository by handing each call to one of two Retrofit request interfaces.
 * Install, location, observation and error calls go to api with a fixed relative path, and LTP
 * auth and fence calls go to apiLTP. Each Response is returned as received, so checking the HTTP
 * status and body falls to the caller.
 */
package com.solbedex.core.data.repository

import com.solbedex.core.data.data_source.GeofenceServerRequests
import com.solbedex.core.data.data_source.LTPServerRequests
import com.solbedex.core.domain.model.service_classes.ExceptionRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.model.service_classes.ObservationRequest
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.domain.model.service_classes.UpdateInstanceIDRequest
import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.rest.AuthRequest
import com.google.gson.JsonObject
import retrofit2.Response

class APIRepositoryNetwork(val api: GeofenceServerRequests,
                           val apiLTP: LTPServerRequests) :
APIRepository {
    override suspend fun getInstallId(request: GetInstallIDRequest): Response<GetInstallIDResponse> {
        return api.getInstallId("/install", request)
    }

    override suspend fun updateInstanceId(
        installId: Long,
        request: UpdateInstanceIDRequest
    ): Response<GetInstallIDResponse> {
        // The id is joined into the path with a trailing slash; for example, installId 42 gives
        // "/install/42/".
        return api.updateInstanceId("/install/" + installId + "/", request)
    }

    override suspend fun getLocations(
        installId: Long,
        latitude: Double,
        longtitude: Double,
        radius: Float
    ): Response<Array<LocationResponse>> {
        // The !! turns a null result from api.getLocations into a NullPointerException rather than
        // returning a null Response.
        return api.getLocations("/install/location", installId,
            latitude, longtitude, radius)!!
    }

    override suspend fun sendObservation(request: ObservationRequest): Response<ObservationResponse> {
        return api.sendObservation("/observation", request)
    }

    override suspend fun sendException(request: ExceptionRequest): Response<Any> {
        return api.sendException("/install/error", request)
    }

    override suspend fun authLTPServer(request: AuthRequest): Response<Void> {
        return apiLTP.auth(request)
    }

    /**
     * The token is passed through unchanged; nothing here checks or refreshes it.
     */
    override suspend fun getFencesLTP(token: String): Response<JsonObject> {
        return apiLTP.getFences(token)
    }
}
