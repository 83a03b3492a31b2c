/*
 * Reacts to any broadcast this receiver gets by scheduling one run of SolbedexGeofenceService
 * through WorkManager under a fixed unique name.
 */
package com.solbedex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbedex.core.presentation.services.solbedex_service.SolbedexGeofenceService

class SolbedexBootManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val workRequest =
            OneTimeWorkRequest.Builder(SolbedexGeofenceService::class.java).addTag("solbedex_worker").build()

        // REPLACE under the unique name cancels any queued or running request with that name, so
        // repeated broadcasts leave a single request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "solbedex_worker",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
}
