/*
 * Builds each use-case group by wrapping every use case around the repository it needs, and builds
 * ServicesNetworkRequests around a finished NetworkUseCases. The functions are plain factories
 * that keep no state. Each call creates new use-case objects, while the repository passed in is
 * shared by every use case in that group. ServicesNetworkRequests takes a NetworkUseCases, so
 * provideNetworkUseCases has to run before provideServicesNetworkRequests. The groups built here
 * have the types that UseCases holds.
 */
package com.solbedex.core.di

import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.core.domain.repository.CurrentFencesRepository
import com.solbedex.core.domain.repository.FencesEnvironmentRepository
import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.solbedex.core.domain.repository.SharedPreferenceRepository
import com.solbedex.core.domain.use_case.fences_storage_use_cases.AddActiveFence
import com.solbedex.core.domain.use_case.fences_storage_use_cases.CheckIsInFence
import com.solbedex.core.domain.use_case.fences_storage_use_cases.ClearActiveFences
import com.solbedex.core.domain.use_case.fences_storage_use_cases.FencesStorageUseCases
import com.solbedex.core.domain.use_case.fences_storage_use_cases.GetCurrentFence
import com.solbedex.core.domain.use_case.fences_storage_use_cases.GetFenceViews
import com.solbedex.core.domain.use_case.fences_storage_use_cases.GetFences
import com.solbedex.core.domain.use_case.fences_storage_use_cases.GetJSONFences
import com.solbedex.core.domain.use_case.fences_storage_use_cases.RemoveActiveFence
import com.solbedex.core.domain.use_case.fences_storage_use_cases.SaveJSONFences
import com.solbedex.core.domain.use_case.fences_storage_use_cases.SetCurrentFence
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GeofencesAPIUseCases
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GetErrorFromCode
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GetErrorFromException
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GetGeofenceDetail
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GetGeofencesFence
import com.solbedex.core.domain.use_case.geofence_api_use_cases.SaveFences
import com.solbedex.core.domain.use_case.ltp_api_use_cases.LTPAPIUseCases
import com.solbedex.core.domain.use_case.ltp_api_use_cases.LTPGetFences
import com.solbedex.core.domain.use_case.ltp_api_use_cases.LTPServerAuth
import com.solbedex.core.domain.use_case.network_use_cases.GetInstallId
import com.solbedex.core.domain.use_case.network_use_cases.GetLocations
import com.solbedex.core.domain.use_case.network_use_cases.NetworkUseCases
import com.solbedex.core.domain.use_case.network_use_cases.SendException
import com.solbedex.core.domain.use_case.network_use_cases.SendObservation
import com.solbedex.core.domain.use_case.network_use_cases.UpdateInstanceId
import com.solbedex.core.domain.use_case.shared_preference_use_cases.AddActiveFencesAPI
import com.solbedex.core.domain.use_case.shared_preference_use_cases.GetAllCurrentFencesAPI
import com.solbedex.core.domain.use_case.shared_preference_use_cases.GetCurrentFenceAPI
import com.solbedex.core.domain.use_case.shared_preference_use_cases.RemoveActiveFencesAPI
import com.solbedex.core.domain.use_case.shared_preference_use_cases.SharedPreferenceUseCases
import com.solbedex.core.presentation.services.ServicesNetworkRequests

/**
 * As a Kotlin object this is a single instance, but it holds no fields. Repeated calls to one
 * function therefore return separate groups rather than a cached one.
 */
object UseCasesModule {
    /**
     * The network use cases are passed in unchanged, so the requests object works on the same
     * GetInstallId, SendObservation and other instances as any other holder of that group.
     */
    fun provideServicesNetworkRequests(networkUseCases: NetworkUseCases): ServicesNetworkRequests {
        return ServicesNetworkRequests(networkUseCases)
    }

    /**
     * All five geofence API use cases, including both error-mapping ones, read from the same
     * repository instance, so they see the same repository state.
     */
    fun provideGeofencesAPIUseCases(geofenceAPIRepository: GeofenceAPIRepository): GeofencesAPIUseCases {
        return GeofencesAPIUseCases(
            GetGeofenceDetail(geofenceAPIRepository),
            GetGeofencesFence(geofenceAPIRepository),
            SaveFences(geofenceAPIRepository),
            GetErrorFromCode(geofenceAPIRepository),
            GetErrorFromException(geofenceAPIRepository)
        )
    }

    /**
     * Arguments are passed by position, so their order has to follow the parameter order of the
     * NetworkUseCases constructor.
     */
    fun provideNetworkUseCases(apiRepository: APIRepository): NetworkUseCases {
        return NetworkUseCases(
            GetInstallId(apiRepository),
            GetLocations(apiRepository),
            SendException(apiRepository),
            SendObservation(apiRepository),
            UpdateInstanceId(apiRepository)
        )
    }

    /**
     * Each of the four preference use cases wraps the one repository passed in, so a fence added
     * through AddActiveFencesAPI is held by the same repository that GetAllCurrentFencesAPI reads.
     */
    fun provideSharedPreferenceUseCase(sharedPreferenceRepository: SharedPreferenceRepository): SharedPreferenceUseCases {
        return SharedPreferenceUseCases(
            AddActiveFencesAPI(sharedPreferenceRepository),
            GetCurrentFenceAPI(sharedPreferenceRepository),
            RemoveActiveFencesAPI(sharedPreferenceRepository),
            GetAllCurrentFencesAPI(sharedPreferenceRepository)
        )
    }

    /**
     * This takes the same APIRepository type as provideNetworkUseCases. Passing one instance to
     * both makes the LTP authentication and fence calls share it with the network use cases.
     */
    fun provideLTPAPIUseCases(apiRepository: APIRepository): LTPAPIUseCases {
        return LTPAPIUseCases(
            LTPServerAuth(apiRepository),
            LTPGetFences(apiRepository)
        )
    }

    /**
     * This group spans three repositories: fence environment data, current and active fence state,
     * and shared preferences.
     */
    fun provideFencesStorageUseCase(
        currentFencesRepository: CurrentFencesRepository,
        fencesEnvironmentRepository: FencesEnvironmentRepository,
        sharedPreferenceRepository: SharedPreferenceRepository
    ): FencesStorageUseCases {
        // The first four use cases go to the environment repository and the next five to the
        // current-fences repository. ClearActiveFences alone is built on the shared-preference
        // repository, so clearing works on that store and not on the one AddActiveFence and
        // RemoveActiveFence use.
        return FencesStorageUseCases(
            GetFences(fencesEnvironmentRepository),
            GetFenceViews(fencesEnvironmentRepository),
            SaveJSONFences(fencesEnvironmentRepository),
            GetJSONFences(fencesEnvironmentRepository),
            GetCurrentFence(currentFencesRepository),
            SetCurrentFence(currentFencesRepository),
            CheckIsInFence(currentFencesRepository),
            AddActiveFence(currentFencesRepository),
            RemoveActiveFence(currentFencesRepository),
            ClearActiveFences(sharedPreferenceRepository)
        )
    }
}
