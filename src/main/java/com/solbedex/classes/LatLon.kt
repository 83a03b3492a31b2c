package com.solbedex.classes

import com.google.gson.annotations.SerializedName

/**
 * Keys match the point objects written by SolbedexGeometryItem.toJSON.
 */
data class LatLon(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double
)
