/*
 * Gson model of two integer settings; locationServices maps to the singular key location_service.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ConfigData(
    @field:SerializedName("observe_interval")
    val observeInterval: Int,
    @field:SerializedName("location_service")
    val locationServices: Int
)
