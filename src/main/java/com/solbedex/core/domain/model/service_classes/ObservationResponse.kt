package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

/**
 * The "id" key is read into the property spelled iD.
 */
class ObservationResponse(
    @field:SerializedName("id")
    val iD: Long,
    @field:SerializedName("events")
    val events: List<EventData>
)
