/*
 * Converts an array of fences into one flat Geofence list, asking the repository once per fence.
 * Non-line fences add at most one geofence each, and line fences can expand into several. Null
 * results are dropped silently.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

import android.util.Log
import com.solbedex.classes.SolbedexFence
import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.google.android.gms.location.Geofence

class GetGeofencesFence (
    private val geofenceAPIRepository: GeofenceAPIRepository
) {
    suspend operator fun invoke(fences:Array<SolbedexFence>): ArrayList<Geofence> {
        val fencesList = arrayListOf<Geofence>()
        fences.forEach { fence ->
            if(fence.type != "line"){
                val geofence = geofenceAPIRepository.getFence(fence)
                if(geofence != null) {
                    fencesList.add(geofence)
                }
            }else{
                Log.d("Line","Line received!")
                val list = geofenceAPIRepository.getFencesList(fence)
                if(list != null){
                    fencesList.addAll(list)
                }
            }
        }
        // An empty array gives an empty list, and the output order follows the input order, with
        // each line's entries kept together.
        return fencesList
    }
}
