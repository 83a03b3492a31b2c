/*
 * Declares a request for the last known device location, delivered through a callback.
 */
package com.solbedex.core.domain.repository

import android.location.Location

interface LocationRepository {
    fun getLastKnownLocation(onSuccess: (location: Location) -> Unit)
}
