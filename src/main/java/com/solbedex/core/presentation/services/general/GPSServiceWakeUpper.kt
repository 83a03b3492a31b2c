/*
 * Receiver for the scheduled services' wake-up alarm. On each broadcast it calls the context's
 * startGPSService, whatever the intent holds.
 */
package com.solbedex.core.presentation.services.general

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.solbedex.core.startGPSService

class GPSServiceWakeUpper : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("NewService","GPSServiceWakeUpper WAKE UP!")
        context.startGPSService()
    }
}
