/*
 * Holds one location fix in the JSON shape that PreferenceHelper stores, with the Gson field names
 * fixed by the annotations.
 */
package com.solbedex.core.presentation.services.background_location

import com.google.gson.annotations.SerializedName

data class GPSLocation(
    @SerializedName("lat")
    val lat: Float,
    @SerializedName("lon")
    val lon: Float,
    @SerializedName("radius")
    val radius: Float,
    @SerializedName("time")
    val time: String,
    @SerializedName("altitude")
    val altitude: Double
) {
    // time is not taken into account when comparing locations
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GPSLocation

        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (radius != other.radius) return false
        if (altitude != other.altitude) return false

        return true
    }

    /**
     * This hashes the same four fields that equals compares, so fixes that compare equal also hash
     * alike. For example, two fixes with lat 1.5, lon 2.0, radius 10 and altitude 0.0 but
     * different time strings are equal and share one hash.
     */
    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + radius.hashCode()
        result = 31 * result + altitude.hashCode()
        return result
    }
}
