/*
 * Gson model pairing ExceptionData with an install ID and a version string, each under its own
 * JSON key.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class ExceptionRequest(
    @field:SerializedName("install_id")
    val install_id: Long,
    @field:SerializedName("data")
    val data: ExceptionData,
    @field:SerializedName("version")
    val version: String
)
