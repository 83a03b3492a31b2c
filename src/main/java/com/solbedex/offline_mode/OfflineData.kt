/*
 * Holds mutable offline-mode state; nearestBorder starts at Double.MAX_VALUE and lineCrossedId at
 * -1.
 */
package com.solbedex.offline_mode

data class OfflineData(
        var nearestBorder: Double = java.lang.Double.MAX_VALUE,
        val events:ArrayList<OfflineEvent> = ArrayList(),
        var insideFence:Boolean = false,
        var lineCrossedId:Long = -1,
        var insideBeaconScan:Boolean = false,
        var activityRecognitionUse:Boolean = false
)
