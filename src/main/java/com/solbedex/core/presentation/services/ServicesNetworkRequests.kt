/*
 * Turns four suspending network use-case calls into fire-and-forget calls that report back through
 * callbacks. Each method launches a coroutine on the IO dispatcher, runs its call, and turns any
 * thrown exception into a null response. It then switches to the Main dispatcher and invokes
 * exactly one of success or error. The only shared state is networkUseCases, so calls can overlap
 * and no order is kept between them.
 */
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
 * Every method repeats the same launch, call and dispatch steps, so a change to how failures are
 * handled must be made in all four.
 */
class ServicesNetworkRequests(val networkUseCases: NetworkUseCases) {

    fun getInstallId(
        appKey: String,
        instanceId: String,
        totalSize: Long,
        success:(GetInstallIDResponse?) -> Unit,
        error: () -> Unit
    ){
        // The job lives in GlobalScope, so nothing cancels it when the caller goes away, and the
        // callback can still run afterwards.
        GlobalScope.launch(Dispatchers.IO){
            val response = try {
                networkUseCases.getInstallId(appKey, instanceId, totalSize)
            } catch (e: Exception) {
                // Any Exception from the call becomes a null response, which the check below sends
                // to error.
                null
            }
            // An unsuccessful status or a failed call (no connection, timeout) reaches error, which
            // gets no status or body.
            if(response != null && response.isSuccessful) {
                // Callbacks run on the Main dispatcher, so they may touch UI state but should not
                // block.
                withContext(Dispatchers.Main){
                    // A successful status can still carry a null body, so success must accept
                    // null.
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
        success: (GetInstallIDResponse?) -> Unit,
        error: () -> Unit
    ){
        GlobalScope.launch(Dispatchers.IO) {
            val response = try {
                networkUseCases.updateInstanceId(installId, instanceId, totalMemory)
            } catch (e: Exception) {
                null
            }
            if(response != null && response.isSuccessful) {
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
        success: (Array<LocationResponse>?) -> Unit,
        error: () -> Unit
    ){
        GlobalScope.launch(Dispatchers.IO) {
            val response = try {
                networkUseCases.getLocations(installId, latitude, longitude, radius)
            } catch (e: Exception) {
                null
            }
            if(response != null && response.isSuccessful) {
                withContext(Dispatchers.Main){
                    // A null body is passed through as null, not replaced by an empty array.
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
        success: (ObservationResponse?) -> Unit,
        error: () -> Unit
    ){
        // Each call starts its own coroutine, so observations sent close together can finish and
        // call back in any order.
        GlobalScope.launch(Dispatchers.IO) {
            val response = try {
                networkUseCases.sendObservation(gpsData, beacons, tags, installId)
            } catch (e: Exception) {
                null
            }
            if(response != null && response.isSuccessful) {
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
