/*
 * Gson model of one event rule attached to a location: a Long id, a type string, and integer dwell
 * window, cooldown period and current cooldown values under snake_case keys.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class LocationEventData(
    @field:SerializedName("id")
    val id: Long,
    @field:SerializedName("type")
    val type: String,
    @field:SerializedName("dwell_window")
    val dwellWindow: Int,
    @field:SerializedName("cooldown_period")
    val cooldownPeriod: Int,
    @field:SerializedName("cooldown_current")
    val cooldownCurrent: Int
)
