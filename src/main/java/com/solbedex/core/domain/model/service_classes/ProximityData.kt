/*
 * Gson model of a proximity label with an array of event type strings and an IntArray of dwell
 * windows, both under underscored keys.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ProximityData(
        @field:SerializedName("proximity")
        val proximity: String,
        @field:SerializedName("_event_types")
        val eventTypes: Array<String>,
        @field:SerializedName("_dwell_windows")
        val dwellWindows: IntArray
)
