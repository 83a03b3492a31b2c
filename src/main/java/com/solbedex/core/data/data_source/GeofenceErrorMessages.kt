/*
 * Maps geofencing failures to fixed error keys. An ApiException is reduced to its status code and
 * passed to the Int overload. Three geofence status codes get their own key; any other code, any
 * other exception or null gives the unknown key.
 */
package com.solbedex.core.data.data_source

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

object GeofenceErrorMessages {
    fun getErrorString(context: Context, e: Exception?): String {
        return if (e is ApiException) {
            getErrorString(context, e.statusCode)
        } else "unknown_geofence_error"
    }

    fun getErrorString(context: Context, errorCode: Int): String {
        return when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "geofence_not_available"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "geofence_too_many_geofences"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "geofence_too_many_pending_intents"
            else -> "unknown_geofence_error"
        }
    }
}
