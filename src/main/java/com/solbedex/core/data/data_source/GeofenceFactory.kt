/*
 * Builds a circular Play Services Geofence from a fence's name, shape type and JTS geometry. The
 * type string, compared case-insensitively, chooses the circle's center and radius, and every
 * radius is padded by ADDED_DISTANCE. An unknown type or a null geometry yields null. The
 * resulting geofence uses the name as its request id, fires on enter and exit, and expires after
 * EXPIRATION_DURATION.
 */
package com.solbedex.core.data.data_source

import android.util.Log
import com.solbedex.classes.SolbedexFence
import com.google.android.gms.location.Geofence
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.Point
import com.vividsolutions.jts.io.WKTReader
import java.util.Locale

object GeofenceFactory {
    const val ADDED_DISTANCE = 300f

    /**
     * Delegates with the fence's own fields; a null location makes the result null.
     */
    fun provideGeofence(fence: SolbedexFence): Geofence? {
        return provideGeofence(
            fence.name,
            fence.type,
            fence.location,
            fence.radius
        )
    }

    fun provideGeofence(
        name: String,
        type: String,
        geometry: Geometry?,
        radius: Float
    ): Geofence? {
        if (geometry == null) return null
        val distance: Float

        // For a polygon the center is the centroid, and the radius must reach from there to the
        // first envelope coordinate.
        val point: Point? = if (type.lowercase(Locale.getDefault()) == "polygon") {
            val pointResult = geometry.centroid

            val env = geometry.envelope

            // Segment from the centroid to the first envelope corner
            val line = "LINESTRING (" +
                    "${pointResult.x} ${pointResult.y}, " +

                    "${env.coordinates[0].x} " +
                    "${env.coordinates[0].y})"

            Log.d("API", "line - $line")

            val r = WKTReader()
            val shapeRef = r.read(line)
            // The length is in coordinate units scaled by 100000; for example, centroid (20, 20)
            // and corner (10, 10) give 14.142 × 100000 ≈ 1414214, and adding the padding gives ≈
            // 1414514.
            val lineDistance = shapeRef.length.toFloat() * 100000
            Log.d("API", "distance - $lineDistance")

            distance = ADDED_DISTANCE + lineDistance
            pointResult
        } else if (type.lowercase(Locale.getDefault()) == "line_point") {
            // For line_point the radius is only the padding.
            distance = ADDED_DISTANCE
            geometry.centroid
        } else if (type.lowercase(Locale.getDefault()) == "point") {
            // For a point the radius is the fence's own radius plus the padding, and the center is
            // an interior point.
            distance = radius + ADDED_DISTANCE
            val pointResult = geometry.interiorPoint
            Log.d("API", "point - $pointResult")
            pointResult
        } else {
            // Unrecognized types leave no center, so the let below returns null.
            distance = 0f
            null
        }

        // JTS x is longitude and y is latitude, so they are swapped into setCircularRegion's
        // latitude-first order.
        return point?.let {
            Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(
                    it.y,
                    it.x,
                    distance
                )
                .setExpirationDuration(EXPIRATION_DURATION)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        }
    }
}
