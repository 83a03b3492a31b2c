package com.solbedex.trash

import com.solbedex.managers.job.GpsManagerSchedulerService
import kotlinx.coroutines.delay

internal suspend fun solbedexServiceGpsUpdate(
    service: SolbedexService,
    newTimeoutSeconds: Int,
) {
    // Converts seconds to milliseconds, so 5 becomes 5000, before scheduling the next GPS update.
    delay(newTimeoutSeconds * 1000L)
    GpsManagerSchedulerService.scheduleGpsUpdateTask(service.applicationContext, service.mDevMode)
}
