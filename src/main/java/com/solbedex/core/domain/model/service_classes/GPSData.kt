/*
 * Gson model of a position: latitude and longitude as Double, radius as Float, with keys matching
 * the property names.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class GPSData(
    @field:SerializedName("latitude")
        val latitude: Double,
    @field:SerializedName("longitude")
        val longitude: Double,
    @field:SerializedName("radius")
        val radius: Float
)
