/*
 * Request model that adds an app key to the device details carried by InstallRequest.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

/**
 * Each null device string becomes an empty string before reaching the parent's non-null fields, so
 * a missing manufacturer or model never stops construction, unlike UpdateInstanceIDRequest.
 */
class GetInstallIDRequest(
        @field:SerializedName("appKey") val appKey: String,
        messagingInstanceId: String?,
        deviceManufacturer: String?,
        deviceModel: String?,
        totalMemory: Long,
        operatingSystem: String?,
        operatingSystemVersion: String?
) : InstallRequest(
        messagingInstanceId = messagingInstanceId ?: "",
        deviceManufacturer = deviceManufacturer ?: "",
        deviceModel = deviceModel ?: "",
        totalMemory = totalMemory,
        operatingSystem = operatingSystem ?: "",
        operatingSystemVersion = operatingSystemVersion ?: ""
)
