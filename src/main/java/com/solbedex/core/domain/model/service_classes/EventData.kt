/*
 * Gson model of one event tied to a location ID; proximity and the string-to-string data map are
 * nullable and may be absent.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class EventData(
    @field:SerializedName("location_id")
    val locationID: Long,
    @field:SerializedName("event_type")
    val eventType: String,
    @field:SerializedName("proximity")
    val proximity: String?,
    @field:SerializedName("data")
    val data: HashMap<String, String>?
)
