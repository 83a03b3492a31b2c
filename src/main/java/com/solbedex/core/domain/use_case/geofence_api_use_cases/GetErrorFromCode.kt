/*
 * Turns a numeric error code into an optional readable message by delegating to the repository's
 * getError.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

import android.content.Context
import com.solbedex.core.domain.repository.GeofenceAPIRepository

class GetErrorFromCode (
    private val geofenceAPIRepository: GeofenceAPIRepository
) {
    /**
     * A null from the repository passes through unchanged, so callers must handle a missing
     * message.
     */
    suspend operator fun invoke(context: Context, errorCode:Int): String? {
        return geofenceAPIRepository.getError(context,errorCode)
    }
}
