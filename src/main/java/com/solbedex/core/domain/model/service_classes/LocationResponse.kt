/*
 * Gson model of a location that combines a location string and radius with beacon identifiers, a
 * time zone ID and its LocationEventData entries.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

/**
 * Keys _proximity, _inside and _dwelled_seconds keep a leading underscore that the properties
 * drop, and timeZone reads time_zone_id, so the JSON keys, not the property names, must match the
 * payload.
 */
class LocationResponse(
        @field:SerializedName("id")
        val id: Long,
        @field:SerializedName("name")
        val name: String,
        @field:SerializedName("type")
        val type: String,
        @field:SerializedName("location")
        val location: String,
        @field:SerializedName("radius")
        val radius: Float,
        @field:SerializedName("uuid")
        val uuid: String,
        @field:SerializedName("major")
        val major: Int,
        @field:SerializedName("minor")
        val minor: Int,
        @field:SerializedName("_proximity")
        val proximity: String,
        @field:SerializedName("time_zone_id")
        val timeZone: String,
        @field:SerializedName("events")
        val events: Array<LocationEventData>,
        @field:SerializedName("_inside")
        val inside: Boolean,
        @field:SerializedName("_dwelled_seconds")
        val dwelledSeconds: Int
)
