package com.solbedex.trash

import android.content.IntentFilter
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal suspend fun solbedexServiceDoWork(service: SolbedexService) {
    service.lockWorkerJob = service.lockWorker()
    // Registers the receiver only once; registering a new receiver each pass would leave the old
    // one listening too.
    if (!service.isRegisterReceiver) {
        service.workBroadcastReceiver = service.WorkReceiver()
        service.applicationContext.registerReceiver(
            service.workBroadcastReceiver, IntentFilter().apply {
                addAction("BroadcastGeoCurrentLocation")
                addAction("BroadcastBeaconUpdate")
                addAction("SOLBEDEX_NEW_INSTANCE_ID_NEW")
                addAction("SOLBEDEX_UPDATE_FENCES_NEW")
                addAction("BroadcastGeoCurrentLocationOffline")
                addAction("GEOFENCE_EXIT_RECEIVED")
            })
        service.isRegisterReceiver = true
    }

    service.checkRecognitionStatus()
    service.init()
    val job = GlobalScope.async(Dispatchers.IO) { service.onStart() }
    // onStart runs on the IO dispatcher, and this waits for it and then the lock worker before
    // rescheduling.
    job.await()
    service.lockWorkerJob?.join()

    // REPLACE keeps a single pending run, so each pass queues the next one a minute out.
    val nextRunRequest = OneTimeWorkRequest.Builder(SolbedexService::class.java)
        .addTag("solbedex_main_worker").setInitialDelay(1, TimeUnit.MINUTES).build()
    val workManager = WorkManager.getInstance(service.applicationContext)
    workManager.enqueueUniqueWork(
        "solbedex_main_worker", ExistingWorkPolicy.REPLACE, nextRunRequest
    )
    // Teardown happens only after the next run is enqueued.
    service.onDestroy()
}
