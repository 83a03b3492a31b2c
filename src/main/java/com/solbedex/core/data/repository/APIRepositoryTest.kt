package com.solbedex.core.data.repository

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

/**
 * Holds no state and takes no constructor arguments, so it can be created anywhere an
 * APIRepository is expected, but only code that calls none of its methods will run without an
 * exception.
 */
class APIRepositoryTest: APIRepository {
    override suspend fun getInstallId(request: GetInstallIDRequest): Response<GetInstallIDResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun updateInstanceId(
        installId: Long,
        request: UpdateInstanceIDRequest
    ): Response<GetInstallIDResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun getLocations(
        install_id: Long,
        latitude: Double,
        longtitude: Double,
        radius: Float
    ): Response<Array<LocationResponse>> {
        TODO("Not yet implemented")
    }

    override suspend fun sendObservation(request: ObservationRequest): Response<ObservationResponse> {
        TODO("Not yet implemented")
    }

    override suspend fun sendException(request: ExceptionRequest): Response<Any> {
        TODO("Not yet implemented")
    }

    override suspend fun authLTPServer(request: AuthRequest): Response<Void> {
        TODO("Not yet implemented")
    }

    override suspend fun getFencesLTP(token: String): Response<JsonObject> {
        TODO("Not yet implemented")
    }

}
