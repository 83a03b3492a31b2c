package com.solbedex.trash

/**
 * Second receive path, behaving identically to solbedexServiceOnReceive1.
 */
internal suspend fun solbedexServiceOnReceive2(service: SolbedexService) {
    service.handleFences()
}
