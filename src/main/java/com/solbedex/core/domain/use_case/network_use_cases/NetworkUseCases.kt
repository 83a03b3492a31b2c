package com.solbedex.core.domain.use_case.network_use_cases

/**
 * The fence service's calls, each a use case over the one APIRepository.
 */
class NetworkUseCases(
    val getInstallId: GetInstallId,
    val getLocations: GetLocations,
    val sendException: SendException,
    val sendObservation: SendObservation,
    val updateInstanceId: UpdateInstanceId
)
