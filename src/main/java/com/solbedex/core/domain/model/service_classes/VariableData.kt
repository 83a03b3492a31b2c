package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

/**
 * One variable's name and value at the time of an error report.
 */
class VariableData(
    @field:SerializedName("key")
    val key: String,
    @field:SerializedName("value")
    val value: String
)
