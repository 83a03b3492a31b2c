/*
 * Builds an InstallRequest from nullable device details, where any null string throws
 * NullPointerException through !! instead of becoming empty.
 */
package com.solbedex.core.domain.model.service_classes

class UpdateInstanceIDRequest(
    messagingInstanceId: String?,
    deviceManufacturer: String?,
    deviceModel: String?,
    totalMemory: Long,
    operatingSystem: String?,
    operatingSystemVersion: String?
) : InstallRequest(
    messagingInstanceId!!,
    deviceManufacturer!!,
    deviceModel!!,
    totalMemory,
    operatingSystem!!,
    operatingSystemVersion!!
)
