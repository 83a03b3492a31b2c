/*
 * Gson model of an id plus the list of EventData that comes with it.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ObservationResponse(
    @field:SerializedName("id")
    val id: Long,
    @field:SerializedName("events")
    val events: List<EventData>
)
