/*
 * Downloads fences through FencesRestClient. On success it copies them from offline storage into
 * SolbedexDataManager and sends the new fence list and a current-location broadcast inside the
 * app. An upload-offline event is set to true before the request and set back to false in both
 * callbacks.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.Intent
import android.location.Location
import android.util.Log

import com.solbedex.managers.SolbedexDataManager
import com.solbedex.offline_mode.FencesRestClient
import com.solbedex.offline_mode.OfflineModeStorage
import com.solbedex.services.NotificationSender

/**
|***************************
|
|     This is part of @SolbedexService
|
|***************************
 */

/*
* Function to download fences from server and send it as a broadcast */

internal suspend fun SolbedexService.fetchNewFences(loc: Location) {
   FencesRestClient.tryCount = 0                                      //new request => zero counter
    NotificationSender.sendUploadOfflineEvent(mCtx, true)
    FencesRestClient.requestToNewFences(mCtx, {
        NotificationSender.sendUploadOfflineEvent(mCtx, false)
        // If storage holds no fences, the callback returns here, so fenceViews, both broadcasts
        // and the location update are skipped.
        SolbedexDataManager.getInstance()?.fences = OfflineModeStorage(mCtx).fences ?: return@requestToNewFences
        val newFences = OfflineModeStorage(mCtx).fenceViews
        SolbedexDataManager.getInstance()?.fenceViews = newFences

        if (mDevMode) Log.i(TAG, "Getting fences - $newFences")

        val fenceListIntent = Intent()
        fenceListIntent.action = "SOLBEDEX_NEW_FENCE_LIST_NEW"
        // setPackage limits delivery to this app's own receivers.
        fenceListIntent.setPackage(mCtx.packageName)
        fenceListIntent.putParcelableArrayListExtra("fences", newFences)
        mCtx.sendBroadcast(fenceListIntent)

        // The location is stored before the broadcast; this action is in the filter that startWork
        // registers for WorkReceiver.
        SolbedexDataManager.getInstance()?.currentLocation = loc
        val newLocationIntent = Intent()
        newLocationIntent.action = "BroadcastGeoCurrentLocation"
        newLocationIntent.setPackage(mCtx.packageName)
        mCtx.sendBroadcast(newLocationIntent)

    }, {
        NotificationSender.sendUploadOfflineEvent(mCtx, false)
        if (mDevMode) Log.i(TAG, "Getting fences has failed")
    })
}
