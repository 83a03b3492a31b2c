/*
 * Extends a fence with a beacon's identifier, major, minor and proximity. Name and type must be
 * non-null or construction throws, and dwelled starts false.
 */
package com.solbedex.classes

import com.vividsolutions.jts.geom.Geometry

class SolbedexFenceBeacon(id: Long, name: String?, type: String?, location: Geometry?, radius: Float, val uUID: String, val major: Int, val minor: Int, val proximity: String, time_zone_id: String?, events: List<SolbedexEvent>, inside: Boolean, dwelled_seconds: Int) : SolbedexFence(id, name!!, type!!, location, radius, time_zone_id, events, inside, dwelled_seconds) {

    fun getMinor(): Float {
        return minor.toFloat()
    }
}
