/*
 * Groups the six use-case collections into one value, so a caller can receive geofence API,
 * network, preference, location, LTP API and fence-storage operations through a single parameter.
 */
package com.solbedex.core.di

import com.solbedex.core.domain.use_case.fences_storage_use_cases.FencesStorageUseCases
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GeofencesAPIUseCases
import com.solbedex.core.domain.use_case.location_use_case.LocationUseCase
import com.solbedex.core.domain.use_case.ltp_api_use_cases.LTPAPIUseCases
import com.solbedex.core.domain.use_case.network_use_cases.NetworkUseCases
import com.solbedex.core.domain.use_case.shared_preference_use_cases.SharedPreferenceUseCases

/**
 * Equality, hashCode and copy() come from the data class and work on the six group references.
 */
data class UseCases(
    val geofencesAPIUseCases: GeofencesAPIUseCases,
    val networkUseCases: NetworkUseCases,
    val sharedPreferenceUseCases: SharedPreferenceUseCases,
    val locationUseCase: LocationUseCase,
    val ltpapiUseCases: LTPAPIUseCases,
    val fencesStorageUseCases: FencesStorageUseCases
)
