/*
 * Declares suspending helpers that build Play Services Geofence objects from fence data and
 * register a list of them with a PendingIntent.
 */
package com.solbedex.core.domain.repository

import android.app.PendingIntent
import android.content.Context
import com.solbedex.classes.SolbedexFence
import com.google.android.gms.location.Geofence
import com.vividsolutions.jts.geom.Geometry

interface GeofenceAPIRepository {
    suspend fun getFence(
        name: String,
        type: String,
        geometry: Geometry?,
        radius: Float
    ): Geofence?

    suspend fun getFence(
        fence: SolbedexFence
    ): Geofence?

    suspend fun saveFences(fences: ArrayList<Geofence>, pendingIntent: PendingIntent)

    /**
     * The two getError overloads turn either an exception, which may be null, or a numeric error
     * code into an optional message string.
     */
    suspend fun getError(context: Context, e: java.lang.Exception?): String?

    suspend fun getError(context: Context, errorCode: Int): String?

    suspend fun getFencesList(fence: SolbedexFence): ArrayList<Geofence>?
}
