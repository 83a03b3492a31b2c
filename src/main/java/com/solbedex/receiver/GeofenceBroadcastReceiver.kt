/*
 * onReceive runs on the main thread and must return quickly, so the geofencing intent is passed
 * unchanged to GeofenceTransitionsJobIntentService to be handled as enqueued work.
 */
package com.solbedex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solbedex.GeofenceTransitionsJobIntentService

/**
 * Target of geofenceBroadcastPI: hands the geofencing intent on to the job service.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
