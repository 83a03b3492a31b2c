/*
 * Finds nearest points and containment between a fence geometry and a point with JTS, measuring a
 * polygon to its boundary so a point inside gets a real distance to the border.
 */
package com.solbedex.classes

import com.vividsolutions.jts.geom.Coordinate
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.operation.distance.DistanceOp

/**
 * Distance helpers for GeoMath. A polygon is measured to its border, also from inside, so the
 * caller can turn an inside distance negative.
 */
object SolbedexDistanceOp {

    /**
     * Index 0 is the nearest point on the fence (its border for a polygon), index 1 on the point.
     */
    fun nearestPoints(fence: Geometry, point: Geometry): Array<Coordinate> {
        // Dimension 2 means an area; measured to the area itself, any inside point would be at
        // distance zero from itself.
        val target = if (fence.dimension == 2) fence.boundary else fence
        return DistanceOp.nearestPoints(target, point)
    }

    /**
     * Only an area can hold a point; lines and points never do.
     */
    fun isInside(fence: Geometry, point: Geometry): Boolean {
        return fence.dimension == 2 && fence.covers(point)
    }
}
