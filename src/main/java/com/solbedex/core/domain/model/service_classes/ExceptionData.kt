/*
 * Gson model of an error report: a reason, callstack lines and an array of VariableData entries
 * under variables_state.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ExceptionData(
    @field:SerializedName("reason")
    val reason: String,
    @field:SerializedName("callstack")
    val callstack: Array<String>,
    @field:SerializedName("variables_state")
    val variables_state: Array<VariableData>
)
