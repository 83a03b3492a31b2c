package com.solbedex.trash

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Cancels the running GPS update job and starts a new one.
class GpsUpdateRestarter(private val service: SolbedexService, private val newTimeoutSeconds: Int) : () -> Unit {
    override fun invoke() {
        // Cancel the previous job first so updateJob only ever holds the newest GPS update job.
        service.updateJob?.cancel()
        service.updateJob = GlobalScope.launch {
            solbedexServiceGpsUpdate(service, newTimeoutSeconds)
        }
    }
}
