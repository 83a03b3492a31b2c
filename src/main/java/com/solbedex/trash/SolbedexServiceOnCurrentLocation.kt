/*
 * Delegates straight to handleFences; any change to location handling belongs there.
 */
package com.solbedex.trash

/**
 * Receive path of "BroadcastGeoCurrentLocation", behaving identically to
 * solbedexServiceOnBeaconUpdate.
 */
internal suspend fun solbedexServiceOnCurrentLocation(service: SolbedexService) {
    service.handleFences()
}
