/*
 * Gson model of one beacon reading, with its identifiers, proximity label, txPower and rssi, where
 * each JSON key is fixed by SerializedName, so renaming a property leaves the wire format
 * unchanged.
 */
package com.solbedex.core.domain.model.service_classes

import com.google.gson.annotations.SerializedName

class BeaconData(
    @field:SerializedName("uuid")
    val uuid: String,
    @field:SerializedName("major")
    val major: Int,
    @field:SerializedName("minor")
    val minor: Int,
    @field:SerializedName("proximity")
    val proximity: String,
    @field:SerializedName("txPower")
    val txPower: Int,
    @field:SerializedName("rssi")
    val rssi: Int
)
