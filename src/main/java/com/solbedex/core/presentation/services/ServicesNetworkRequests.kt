package com.solbedex.core.presentation.services

import com.solbedex.core.domain.model.service_classes.BeaconData
import com.solbedex.core.domain.model.service_classes.GPSData
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.domain.use_case.network_use_cases.NetworkUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each request starts in GlobalScope, so it outlives the caller that started it and cannot be
 * cancelled from here. Results arrive only through the callbacks.
 */
class ServicesNetworkRequests(val networkUseCases: NetworkUseCases) {

    fun getInstallId(
        appKey: String,
        instanceId: String,
        totalSize: Long,
        success:(GetInstallIDResponse) -> Unit,
        error: () -> Unit
    ){
        // The network call runs on the IO dispatcher. The success and error callbacks are switched
        // to Main, so callers may update UI state directly.
        GlobalScope.launch(Dispatchers.IO){
            val response = networkUseCases.getInstallId(appKey, instanceId, totalSize)
            // Only a returned response with an unsuccessful status reaches error, and it passes no
            // status or body to the caller.
            if(response.isSuccessful) {
                withContext(Dispatchers.Main){
                    success(response.body())
                }
            } else {
                withContext(Dispatchers.Main){
                    error()
                }
            }
        }
    }

    fun updateInstantId(
        installId: Long,
        instanceId: String,
        totalMemory: Long,
        success: (GetInstallIDResponse) -> Unit,
        error: () -> Unit
    ){
        GlobalScope.launch(Dispatchers.IO) {
            // Same flow as getInstallId: IO for the request, then exactly one callback on Main.
            val response = networkUseCases.updateInstanceId(installId, instanceId, totalMemory)
            if(response.isSuccessful) {
                withContext(Dispatchers.Main){
                    success(response.body())
                }
            } else {
                withContext(Dispatchers.Main){
                    error()
                }
            }
        }
    }

    fun getLocations(
        installId: Long,
        latitude: Double,
        longitude: Double,
        radius: Float,
        success: (Array<LocationResponse>) -> Unit,
        error: () -> Unit
    ){
        GlobalScope.launch(Dispatchers.IO) {
            // Same flow as getInstallId.
            val response = networkUseCases.getLocations(installId, latitude, longitude, radius)
            if(response.isSuccessful) {
                withContext(Dispatchers.Main){
                    success(response.body())
                }
            } else {
                withContext(Dispatchers.Main){
                    error()
                }
            }
        }
    }

    fun sendObservation(
        gpsData: GPSData,
        beacons: Array<BeaconData>,
        tags: Map<String, String>,
        installId: Long,
        success: (ObservationResponse) -> Unit,
        error: () -> Unit
    ){
        GlobalScope.launch(Dispatchers.IO) {
            // Same flow as getInstallId.
            val response = networkUseCases.sendObservation(gpsData, beacons, tags, installId)
            if(response.isSuccessful) {
                withContext(Dispatchers.Main){
                    success(response.body())
                }
            } else {
                withContext(Dispatchers.Main){
                    error()
                }
            }
        }
    }


}
