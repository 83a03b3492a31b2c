/*
 * Provides stateless geometry helpers: a distance between two JTS geometries whose sign depends on
 * containment, a comparison of proximity labels by rank, and an intersection test.
 * calculateDistance uses SolbedexDistanceOp to get a nearest point and an inside flag, then
 * applies the haversine formula to degree coordinates.
 */
package com.solbedex.offline_mode

import com.solbedex.classes.SolbedexDistanceOp
import com.vividsolutions.jts.geom.Geometry

object GeoMath {

    val EARTH_RADIUS = 6378137.0

    fun calculateDistance(geometry1: Geometry?, geometry2: Geometry?): Double {

        // Stays Double.MAX_VALUE when either geometry is null, so callers get no usable distance.
        var distanse = java.lang.Double.MAX_VALUE

        if (geometry1 != null && geometry2 != null) {

            // Wrap coordinates that fall outside [-180, 180] back into range
            for (i in geometry1.coordinates.indices) {
                if (geometry1.coordinates[i].x > 180)
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x - 360
                if (geometry1.coordinates[i].y > 180)
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y - 360
                if (geometry1.coordinates[i].x < -180)
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x + 360
                if (geometry1.coordinates[i].y < -180)
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y + 360
            }

            // coord1 is the first point returned by nearestPoints; coord2 is geometry2's own first
            // coordinate, not a nearest point.
            val coord1 = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)[0]
            val coord2 = geometry2.coordinate
            val inside = SolbedexDistanceOp.isInside(geometry1, geometry2)

            // Haversine distance in metres; negative when inside
            val d2r = Math.PI / 180
            val dlong = (coord2.x - coord1.x) * d2r
            val dlat = (coord2.y - coord1.y) * d2r
            val a = Math.pow(Math.sin(dlat / 2.0), 2.0) + Math.cos(coord1.y * d2r) * Math.cos(coord2.y * d2r) * Math.pow(Math.sin(dlong / 2.0), 2.0)
            val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

            // Example: x values 1 degree apart at y = 0 give c ≈ 0.017453 rad, which is about
            // 111319 m.
            distanse = EARTH_RADIUS * c
            if (inside)
                distanse = -distanse
        }
        return distanse
    }

    fun proximityLessOrEquals(proximity1: String, proximity2: String): Boolean {
        val proxMap = HashMap<String, Int>()
        proxMap.put("immediate", 0)
        proxMap.put("near", 1)
        proxMap.put("far", 2)
        proxMap.put("unknown", 3)

        // Any label not in the map makes !! throw NullPointerException; for example, near versus
        // far compares 1 <= 2 and returns true.
        val rank1 = proxMap[proximity1]!!
        val rank2 = proxMap[proximity2]!!
        return rank1 <= rank2
    }

    fun crossingLines(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }

}
