/*
 * Implements the geofence repository by handing work to GeofenceFactory, GeofenceErrorMessages and
 * the GeofenceManager singleton. getFencesList turns each coordinate of a fence's location into a
 * WKT point, parses it with JTS and builds a zero-radius "line_point" geofence through the second
 * getFence. saveFences passes the finished list and PendingIntent to GeofenceManager. The
 * constructor context is used only to look up that manager; getError takes its own context.
 */
package com.solbedex.core.data.repository

import android.app.PendingIntent
import android.content.Context
import android.util.Log
import com.solbedex.classes.SolbedexFence
import com.solbedex.core.data.data_source.GeofenceErrorMessages
import com.solbedex.core.data.data_source.GeofenceFactory
import com.solbedex.core.data.managers.GeofenceManager
import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.google.android.gms.location.Geofence
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.WKTReader

class GeofenceAPIRepositoryImpl(
    private val geofenceFactory: GeofenceFactory,
    private val geofenceErrorMessages: GeofenceErrorMessages,
    private val context: Context
): GeofenceAPIRepository {
    override suspend fun getFence(fence: SolbedexFence): Geofence? {
        return geofenceFactory.provideGeofence(fence)
    }

    override suspend fun getFence(name: String, type: String, geometry: Geometry?, radius: Float): Geofence? {
        return geofenceFactory.provideGeofence(name,type,geometry,radius)
    }

    override suspend fun saveFences(fences: ArrayList<Geofence>, pendingIntent: PendingIntent) {
        Log.d("SolbedexService","fences - $fences")
        Log.d("API","Apply -2")
        GeofenceManager.getInstance(context).setupManager(fences,pendingIntent)
    }

    override suspend fun getError(context: Context, e: Exception?): String? {
        return geofenceErrorMessages.getErrorString(context,e)
    }

    override suspend fun getError(
        context: Context,
        errorCode: Int
    ): String? {
        return geofenceErrorMessages.getErrorString(context,errorCode)
    }

    /**
     * Returns null only when the fence has no location or no coordinates; an empty coordinate list
     * gives an empty list.
     */
    override suspend fun getFencesList(fence: SolbedexFence): ArrayList<Geofence>? {
        Log.d("Line","get fences list")
        val coordinates = fence.location?.coordinates
        Log.d("Line","coordinates - $coordinates")
        coordinates?.let {
            val result = ArrayList<Geofence>()
            coordinates.forEachIndexed { index, coordinate ->
                val point = "POINT(${coordinate.x} ${coordinate.y})"
                Log.d("Line","point of line - $point")
                val wktReader = WKTReader()
                val geometry = wktReader.read(point)
                // Names come from the fence name, a space and the coordinate's index, so fence "A"
                // with three coordinates gives "A 0", "A 1" and "A 2". A null from the factory is
                // skipped but still uses up its index.
                val geofence = getFence(name = fence.name+ " $index", type = "line_point", geometry = geometry, radius = 0F)
                geofence?.let {
                    result.add(geofence)
                }
            }
            return result
        }
        return null
    }
}
