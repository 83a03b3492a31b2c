/*
 * Retrofit interface for the geofence backend. Every call takes its full endpoint through @Url, so
 * the caller chooses the address for each request. The calls are suspend functions for coroutines
 * and return the raw Response, leaving status checks and body parsing to the caller. getLocations
 * sends the install id, coordinates and radius as query parameters, and its Response is itself
 * declared nullable.
 */
package com.solbedex.core.data.data_source

import com.solbedex.core.domain.model.service_classes.ExceptionRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.model.service_classes.ObservationRequest
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.domain.model.service_classes.UpdateInstanceIDRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface GeofenceServerRequests {
    @GET
    suspend fun getLocations(
        @Url url: String,
        @Query(value = "install") install_id: Long,
        @Query(value = "lat") latitude: Double,
        @Query(value = "long") longtitude: Double,
        @Query(value = "radius") radius: Float
    ): Response<Array<LocationResponse>>?

    @POST
    suspend fun sendObservation(
        @Url url: String,
        @Body body: ObservationRequest
    ): Response<ObservationResponse>

    /**
     * The body type is Any, so callers get only the status and an untyped body.
     */
    @POST
    suspend fun sendException(
        @Url url: String,
        @Body body: ExceptionRequest
    ): Response<Any>

    @POST
    suspend fun getInstallId(
        @Url url: String,
        @Body body: GetInstallIDRequest
    ): Response<GetInstallIDResponse>

    /**
     * Uses PUT instead of POST and returns the same response type as getInstallId.
     */
    @PUT
    suspend fun updateInstanceId(
        @Url url: String,
        @Body body: UpdateInstanceIDRequest
    ): Response<GetInstallIDResponse>
}
