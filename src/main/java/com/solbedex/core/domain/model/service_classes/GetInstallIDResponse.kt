/*
 * Gson model holding a single Long id under the key id.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class GetInstallIDResponse(
    @field:SerializedName("id")
    val id: Long
)
