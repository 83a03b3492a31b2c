/*
 * A callable action that replaces any pending GPS-scheduling coroutine with a new one, which waits
 * newTimeoutSeconds and then schedules the GPS update task.
 */
package com.solbedex.core.presentation.services.solbedex_service

import com.solbedex.managers.job.GpsManagerSchedulerService

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SetGpsUpdateAction(private val service: SolbedexService, private val newTimeoutSeconds: Int): (() -> Unit) {
    override fun invoke() {
        // Cancelling first means only the most recent invocation reaches scheduling.
        service.updateJob?.cancel()
        service.updateJob = GlobalScope.launch {
            delay((newTimeoutSeconds.toLong()) * 1000)
            GpsManagerSchedulerService.scheduleGpsUpdateTask(
                service.applicationContext,
                service.mDevMode
            )
        }
    }

}
