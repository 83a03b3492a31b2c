package com.solbedex.trash

/**
 * Receive path that suspends until handleFences returns; nothing else happens here.
 */
internal suspend fun solbedexServiceOnReceive1(service: SolbedexService) {
    service.handleFences()
}
