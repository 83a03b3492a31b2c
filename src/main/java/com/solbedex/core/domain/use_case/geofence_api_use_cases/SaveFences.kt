/*
 * Registers a list of Geofence objects with the given PendingIntent through the repository, after
 * writing two debug log lines.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

import android.app.PendingIntent
import android.util.Log
import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.google.android.gms.location.Geofence

class SaveFences (
    private val geofenceAPIRepository: GeofenceAPIRepository
) {
    suspend operator fun invoke(fences:ArrayList<Geofence>,pendingIntent:PendingIntent){
        Log.d("API","Apply -3")
        Log.d("DebugGeo","Save fences")
        // The list and the intent are forwarded as they are, and an empty list is not filtered out
        // here.
        geofenceAPIRepository.saveFences(fences,pendingIntent)
    }
}
