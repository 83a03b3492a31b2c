/*
 * Turns an exception into an optional readable message through the repository's getError overload
 * for exceptions.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

import android.content.Context
import com.solbedex.core.domain.repository.GeofenceAPIRepository

class GetErrorFromException (
    private val geofenceAPIRepository: GeofenceAPIRepository
) {
    /**
     * A null exception is handed on as is, and a null result is returned unchanged.
     */
    suspend operator fun invoke(context: Context, e:Exception?): String? {
        return geofenceAPIRepository.getError(context,e)
    }
}
