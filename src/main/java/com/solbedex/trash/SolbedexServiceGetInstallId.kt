package com.solbedex.trash

import android.util.Log
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.utils.UtilFunctions
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal suspend fun solbedexServiceGetInstallId(
    service: SolbedexService,
    appKey: String,
    instanceId: String,
) {
    // With no use cases there is no API to call, so this returns silently.
    if (service.useCases == null) return
    val api = service.useCases!!.networkUseCases.getInstallId
    val memorySize = UtilFunctions.getTotalMemorySize(service.mCtx)
    val response = api(appKey, instanceId, memorySize)
    // Response.isSuccessful() is true if the response code is 2xx


    if (response.isSuccessful()) {
        if (service.mDevMode) {
            Log.d(service.TAG, "Response body:" + response)
            Log.d(service.TAG, "Response.isSuccessful().:" + response.isSuccessful())
        }
        if (response.body() != null) {
            val decodedResponse = response.body()!!
            if (service.mDevMode) {
                Log.i(service.TAG, "Getting Install ID has succeeded!")
                Log.d(service.TAG, "" + decodedResponse.id)
            }
            // Tracking starts only after the attempt count is reset and the ID is stored.
            service.clearAttempts()
            val settingsManager = SolbedexSettingsManager.getInstance(service.mCtx)
            settingsManager.setInstallID(decodedResponse.id)

            service.initTracking()
        } else {
            if (service.mDevMode) Log.i(service.TAG, "Wrong Install ID!")

            // Retry after the attempt retry interval

            val delayInSeconds = service.attemptRetryInverval
            if (service.mDevMode) Log.i(
                service.TAG, "Getting Install ID after $delayInSeconds seconds"
            )

            // The retry is not awaited, so this function returns before it runs.
            GlobalScope.async {
                delay((delayInSeconds * 1000).toLong())
                service.getInstallID(appKey, instanceId)
            }
        } // end response
    }
}
