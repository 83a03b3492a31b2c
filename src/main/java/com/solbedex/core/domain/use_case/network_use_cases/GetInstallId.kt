/*
 * Registers the device with the fence service, filling the request with Build's manufacturer,
 * model and SDK level beside the caller's app key, instance id and memory size.
 */
package com.solbedex.core.domain.use_case.network_use_cases

import android.os.Build
import com.solbedex.core.domain.model.service_classes.GetInstallIDRequest
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.repository.APIRepository
import retrofit2.Response

class GetInstallId(
    private val apiRepository: APIRepository
) {
    /**
     * Registers this device under the app key and hands back the install id.
     */
    suspend operator fun invoke(appKey: String, instanceId: String, totalMemory: Long): Response<GetInstallIDResponse> {
        // The platform is always sent as "Android", and the SDK level as a decimal string, so
        // level 34 goes out as "34".
        return apiRepository.getInstallId(
            GetInstallIDRequest(appKey, instanceId, Build.MANUFACTURER, Build.MODEL, totalMemory,
                "Android", Build.VERSION.SDK_INT.toString())
        )
    }
}
