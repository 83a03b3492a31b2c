/*
 * Lets a suspend caller reach handleFences through one plain function call.
 */
package com.solbedex.trash

/**
 * Receive path of "BroadcastBeaconUpdate" that suspends until handleFences returns; nothing else
 * happens here.
 */
internal suspend fun solbedexServiceOnBeaconUpdate(service: SolbedexService) {
    service.handleFences()
}
