/*
 * Base model of device details shared by GetInstallIDRequest and UpdateInstanceIDRequest, which
 * supply the values and each decide how null strings are handled.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

open class InstallRequest(
    messagingInstanceId: String,
    deviceManufacturer: String,
    deviceModel: String,
    totalMemory: Long,
    operatingSystem: String,
    operatingSystemVersion: String,
) {
    /**
     * The annotation lands on the private backing field, which Gson reads by reflection even
     * though no getter exposes it.
     */
    @SerializedName("messagingInstanceId")
    private val messagingInstanceId: String

    @SerializedName("deviceManufacturer")
    private val deviceManufacturer: String

    @SerializedName("deviceModel")
    private val deviceModel: String

    @SerializedName("totalMemory")
    private val totalMemory: Long

    @SerializedName("operatingSystem")
    private val operatingSystem: String

    @SerializedName("operatingSystemVersion")
    private val operatingSystemVersion: String

    /**
     * Copies each constructor parameter into its private field exactly once, as every val here
     * must be assigned.
     */
    init {
        this.messagingInstanceId = messagingInstanceId
        this.deviceManufacturer = deviceManufacturer
        this.deviceModel = deviceModel
        this.totalMemory = totalMemory
        this.operatingSystem = operatingSystem
        this.operatingSystemVersion = operatingSystemVersion
    }
}
