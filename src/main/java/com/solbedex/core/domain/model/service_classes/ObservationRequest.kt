/*
 * Gson model bundling one GPSData reading, an array of BeaconData, a string map of extra data and
 * the install ID.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ObservationRequest(
    @field:SerializedName("gps")
    val gps: GPSData,
    @field:SerializedName("beacons")
    val beacons: Array<BeaconData>,
    @field:SerializedName("data")
    val data: Map<String, String>,
    @field:SerializedName("install")
    val install: Long
)
