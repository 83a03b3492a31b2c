/*
 * Builds repository implementations from dependencies the caller provides. APIRepositoryNetwork is
 * built from the two server-request interfaces, and GeofenceAPIRepositoryImpl from the factory,
 * the error messages and a context. Each call creates a new instance.
 */
package com.solbedex.core.di

import android.content.Context
import com.solbedex.core.data.data_source.GeofenceErrorMessages
import com.solbedex.core.data.data_source.GeofenceFactory
import com.solbedex.core.data.data_source.GeofenceServerRequests
import com.solbedex.core.data.data_source.LTPServerRequests
import com.solbedex.core.data.repository.APIRepositoryNetwork
import com.solbedex.core.data.repository.GeofenceAPIRepositoryImpl
import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.core.domain.repository.GeofenceAPIRepository

object DomainModule {
    fun provideAPIRepository(api: GeofenceServerRequests, apiLTP: LTPServerRequests): APIRepository {
        return APIRepositoryNetwork(api, apiLTP)
    }
    fun provideGeofenceAPIRepository(
        geofenceFactory: GeofenceFactory ,
        geofenceErrorMessages: GeofenceErrorMessages,
        context: Context): GeofenceAPIRepository {
        // The repository keeps this context and passes it to GeofenceManager.getInstance when
        // fences are saved.
        return GeofenceAPIRepositoryImpl(geofenceFactory,geofenceErrorMessages,context)
    }
}
