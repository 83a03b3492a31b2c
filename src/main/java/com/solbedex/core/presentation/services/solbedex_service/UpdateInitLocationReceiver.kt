/*
 * Wakes on a broadcast and enqueues an empty Intent as work for GetInitLocationService, ignoring
 * what the received intent contains.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.solbedex.core.presentation.services.background_location.GetInitLocationService

class UpdateInitLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        Log.d("NewService", "UpdateInitLocationReceiver WAKE UP!")
        GetInitLocationService.enqueueWork(context, Intent())

    }
}
