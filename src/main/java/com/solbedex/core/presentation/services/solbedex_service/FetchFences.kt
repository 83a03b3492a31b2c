/*
 * Asks the fences REST client for a fresh fence list. When the request succeeds and offline
 * storage holds fences, it loads the fences and their views into the data manager, broadcasts the
 * views, and then records the given location and sends a location broadcast.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.Intent
import android.location.Location
import android.util.Log

import com.solbedex.managers.SolbedexDataManager
import com.solbedex.offline_mode.FencesRestClient
import com.solbedex.offline_mode.OfflineModeStorage

internal suspend fun SolbedexService.fetchFences(location: Location) {
    // Sets the client's shared tryCount to zero before each new request.
    FencesRestClient.tryCount = 0
    FencesRestClient.requestToNewFences(mCtx, {
        val storedFences = OfflineModeStorage(mCtx).fences
        // If offline storage has no fences, nothing is copied or broadcast and the location is not
        // recorded.
        if (storedFences != null) {
            SolbedexDataManager.getInstance()?.fences = storedFences

            val fenceViews = OfflineModeStorage(mCtx).fenceViews
            SolbedexDataManager.getInstance()?.fenceViews = fenceViews

            if (mDevMode){
                Log.i(TAG, "Getting fences - $fenceViews");
            }
            val intent = Intent()
            intent.action = "SOLBEDEX_NEW_FENCE_LIST_NEW"
            intent.putParcelableArrayListExtra("fences", fenceViews)
            mCtx.sendBroadcast(intent)
            SolbedexDataManager.getInstance()?.currentLocation = location
            val newLocationIntent = Intent()
            newLocationIntent.action = "BroadcastGeoCurrentLocation"
            mCtx.sendBroadcast(newLocationIntent)
        }
    }, {})
}
