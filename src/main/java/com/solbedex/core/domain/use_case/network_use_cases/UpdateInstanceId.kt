/*
 * Refreshes the device record of an existing install id with a new instance id, resending the same
 * Build details as GetInstallId and getting back the same response type.
 */
package com.solbedex.core.domain.use_case.network_use_cases

import android.os.Build
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.UpdateInstanceIDRequest
import com.solbedex.core.domain.repository.APIRepository
import retrofit2.Response

class UpdateInstanceId(
    private val apiRepository: APIRepository
) {
    suspend operator fun invoke(installId: Long, instanceId: String, totalMemory: Long): Response<GetInstallIDResponse> {
        // The install id travels beside the body, not inside UpdateInstanceIDRequest.
        return apiRepository.updateInstanceId(
            installId,
            UpdateInstanceIDRequest(instanceId, Build.MANUFACTURER, Build.MODEL, totalMemory,
                "Android", Build.VERSION.SDK_INT.toString())
        )
    }
}
