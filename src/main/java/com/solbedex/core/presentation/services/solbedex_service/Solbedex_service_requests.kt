/*
 * Extension functions on SolbedexGeofenceService that fetch an install ID and fence data over the
 * network, store the results and register geofences from them. Every request runs only when
 * checkInternetConnection reports a connection. If the install-ID or location request fails, a
 * retry is scheduled after getAttemptRetryInverval seconds. Fence results are copied into
 * SolbedexDataStorage and broadcast as SOLBEDEX_NEW_FENCE_LIST_NEW. After a five-second delay they
 * are turned into geofences through useCases and saved with a pending intent, and
 * serviceState.mFenceUpdate is cleared as soon as that work is launched.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.location.Location
import android.os.Build
import android.util.Log
import com.geofenceBroadcastPI
import com.solbedex.SolbeDex
import com.solbedex.core.checkInternetConnection
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.getTotalMemorySize
import com.solbedex.core.presentation.managers.ExceptionManager
import com.solbedex.core.sendFencesBroadcast
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.offline_mode.FencesRestClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * With no connection, nothing is sent and no retry is scheduled, so this is the point where the
 * retry chain from tryToGetInstallIdAgain stops.
 */
fun SolbedexGeofenceService.getInstallID(appKey: String, instanceId: String) {


    log("Getting Install ID...")

    if (mCtx.checkInternetConnection()) {
        log(
            """
            appKey:$appKey
            instanceId:$instanceId
            Build.MANUFACTURER:${Build.MANUFACTURER}
            Build.MODEL:${Build.MODEL}
            totalMemory:${mCtx.getTotalMemorySize()}
            String.valueOf(Build.VERSION.SDK_INT):${Build.VERSION.SDK_INT}")
        """.trimIndent()
        )
        SolbeDex.servicesNetworkRequests?.getInstallId(appKey, instanceId,
            mCtx.getTotalMemorySize(),
            { response: GetInstallIDResponse? ->
                log("Response body: $response")

                log("Response.isSuccessful().: true")

                log("Getting Install ID has succeeded!")
                log("" + response!!.id)
                // The attempt count is cleared and the new ID is saved in SolbedexSettingsManager
                // before initTracking is called.
                clearAttempts()
                SolbedexSettingsManager.getInstance(mCtx)!!.installID = response.id
                initTracking()
            }, {
                //Error

                tryToGetInstallIdAgain(appKey, instanceId)
            })
    }


}

/**
 * Calls getInstallID again after a delay, in GlobalScope, so the retry is not cancelled with the
 * service. The Deferred returned by async is discarded. Each failure of the next call schedules
 * another retry.
 */
fun SolbedexGeofenceService.tryToGetInstallIdAgain(appKey: String, instanceId: String) {
    val time = getAttemptRetryInverval()
    log("Getting Install ID after $time seconds")
    GlobalScope.async {
        // The interval is in seconds, so an interval of 15 gives a delay of 15000 ms.
        delay((time * 1000).toLong())
        getInstallID(appKey, instanceId)
    }

}

/**
 * Runs on the main dispatcher in two network steps. An auth call supplies an Authorization header,
 * and that header is then sent with the fences call. Every exit path, success included, resets
 * FencesRestClient.tryCount to 0.
 */
fun SolbedexGeofenceService.getLayerFences(location: Location, radius: Int) {

    log("Getting SolbeDex fences...")
    if (mCtx.checkInternetConnection()) {
        GlobalScope.launch(Dispatchers.Main) {
            if (this@getLayerFences.useCases == null) {
                FencesRestClient.tryCount = 0
                return@launch
            }
            // A failed call (server down, timeout) ends like an unsuccessful answer.
            val authResponse = try {
                this@getLayerFences.useCases!!.ltpapiUseCases.ltpServerAuth.invoke()
            } catch (e: Exception) {
                null
            }
            // A thrown exception (mapped to null above) and a non-successful HTTP response both
            // end the attempt the same way, with no retry.
            if (authResponse == null || !authResponse.isSuccessful) {
                FencesRestClient.tryCount = 0
                return@launch
            }
            // If the auth response has no Authorization header, there is no token for the fences
            // call, so the attempt ends.
            val token = authResponse.headers()["Authorization"]
            if (token == null) {
                FencesRestClient.tryCount = 0
                return@launch
            }

            val fencesResponse = try {
                this@getLayerFences.useCases!!.ltpapiUseCases.ltpGetFences.invoke(token)
            } catch (e: Exception) {
                null
            }
            if (fencesResponse == null || !fencesResponse.isSuccessful) {
                FencesRestClient.tryCount = 0
                return@launch
            }
            val response = fencesResponse.body()

            Log.d("API","fences - ${response}")
            // Only the textual form of the body is stored. onFencesReceived later reads fences and
            // fenceViews back from OfflineModeStorage, not from this response.
            OfflineModeStorage(mCtx).jsonFences = response.toString()

            // onFencesReceived is called three seconds after the JSON has been written.
            delay(3000)
            onFencesReceived()
            FencesRestClient.tryCount = 0

        }

    }
}
/**
 * Records the update time in whole seconds, so 5500 ms becomes 5. It then copies the stored fences
 * and fence views into SolbedexDataStorage and broadcasts the views. If OfflineModeStorage has no
 * fences, it returns early, before the broadcast, and leaves mFenceUpdate unchanged.
 */
fun SolbedexGeofenceService.onFencesReceived() {
    SolbedexDataManager.getInstance()!!.lastFencesUpdate = System.currentTimeMillis()/1000
    val storedFences = OfflineModeStorage(mCtx).fences ?: return
    SolbedexDataStorage(mCtx).setFences(storedFences)
    val fenceViews = OfflineModeStorage(mCtx).fenceViews
    val storage = SolbedexDataStorage(mCtx)
    storage.setFenceViews(fenceViews?.toTypedArray())
    Log.i("SolbedexServiceNew", "Getting fences - ${fenceViews}")
    mCtx.sendFencesBroadcast("SOLBEDEX_NEW_FENCE_LIST_NEW", fenceViews!!)
    val intent = SolbeDex.getSolbedexPendingIntent()
    Log.d("API","intent - ${intent}")
    // Geofence registration waits five seconds in the background and uses the pending intent from
    // SolbeDex.getSolbedexPendingIntent.
    GlobalScope.launch {
        if (this@onFencesReceived.useCases == null) return@launch
        delay(5000)


        Log.d("API","Geofences array - ${storedFences.contentToString()}")
        val geofences = this@onFencesReceived.useCases!!.geofencesAPIUseCases.getGeofencesFence.invoke(storedFences)
        Log.d("API","Geofences array result - ${geofences}")
        this@onFencesReceived.useCases!!.geofencesAPIUseCases.saveFences.invoke(geofences,intent)
    }

    // This flag is cleared right away. It does not wait for the launched coroutine to save the
    // geofences.
    serviceState.mFenceUpdate = false
}

/**
 * Asks for fence locations around the given point, using the stored install ID and the radius
 * passed as a Float. A network failure leads to tryGetFencesAgain.
 */
fun SolbedexGeofenceService.getFences(location: Location, radius: Int) {
    log("Getting SolbeDex fences...")

    if (mCtx.checkInternetConnection()) {

        SolbeDex.servicesNetworkRequests?.getLocations(
            SolbedexSettingsManager.getInstance(mCtx)!!.installID,
            location.latitude,
            location.longitude,
            radius.toFloat(),
            {
                if (it != null) {
                    SolbedexDataManager.getInstance()!!.lastFencesUpdate =
                        System.currentTimeMillis() / 1000
                    log("Getting fences has succeeded! ${it.size}")
                    clearAttempts()
                    // The server list is converted with the dev-mode flag, and the converted list
                    // is what the broadcast carries.
                    val converted = FenceConverter.convert(mCtx, serviceState.mDevMode, it)

                    log("Before setting fences - $converted ")
                    mCtx.sendFencesBroadcast("SOLBEDEX_NEW_FENCE_LIST_NEW", converted)

                    // This path saves geofences with the intent from geofenceBroadcastPI, while
                    // onFencesReceived uses SolbeDex.getSolbedexPendingIntent.
                    val intent = geofenceBroadcastPI(mCtx)



                    Log.d("API", "intent - ${intent}")

                    // The saved geofences come from SolbedexDataStorage, not from the converted
                    // list sent in the broadcast above.
                    GlobalScope.launch {
                        delay(5000)
                        if (this@getFences.useCases == null) return@launch
                        val storedFences = SolbedexDataStorage(this@getFences.mCtx).getFences()
                            ?: return@launch
                        val geofences =
                            useCases!!.geofencesAPIUseCases.getGeofencesFence.invoke(storedFences)
                        useCases!!.geofencesAPIUseCases.saveFences.invoke(geofences, intent)
                    }

                    serviceState.mFenceUpdate = false


                } else {
                    // A null list is only reported through ExceptionManager, and only when
                    // networkUseCases is available. It schedules no retry and leaves mFenceUpdate
                    // unchanged.
                    useCases?.networkUseCases?.let {
                        ExceptionManager.sendException(
                            mCtx,
                            it,
                            NullPointerException("responce.body is null"),
                            hashMapOf<String, String>()
                        )


                    }
                }

            },
            { tryGetFencesAgain() }
        )

    }

}

/**
 * The retry does not reuse the caller's arguments. It uses the stored initLocation and GEO_RADIUS,
 * so a call made for another point or radius is retried around the initial location.
 */
fun SolbedexGeofenceService.tryGetFencesAgain() {
    log("Getting fences has failed!")
    val time = getAttemptRetryInverval()
    log("Getting fences after $time seconds")
    GlobalScope.async {
        delay((time * 1000).toLong())
        val initialLocation = SolbedexDataStorage(mCtx).initLocation
        getFences(initialLocation!!, GEO_RADIUS)
    }

}

/**
 * Sends the instance ID for an existing install ID. Unlike the other requests, a failure here is
 * only logged and never retried.
 */
fun SolbedexGeofenceService.updateInstanceId(instanceId: String, installId: Long) {
    log("Updating Instance ID...")
    if (mCtx.checkInternetConnection()) {
        SolbeDex.servicesNetworkRequests?.updateInstantId(installId, instanceId,
            mCtx.getTotalMemorySize(),
            {
                log("Updating Instance ID has succeeded!")
                log(it!!.id.toString())
            }, {
                log("Updating Instance ID has failed!")

            })
    } else {
        log("No Internet connection")
    }
}
