/*
 * Supplies geofence data-source dependencies. GeofenceFactory and GeofenceErrorMessages are
 * returned as the objects themselves, and GeofenceManager comes from getInstance with the caller's
 * context.
 */
package com.solbedex.core.di

import android.content.Context
import com.solbedex.core.data.data_source.GeofenceErrorMessages
import com.solbedex.core.data.data_source.GeofenceFactory
import com.solbedex.core.data.managers.GeofenceManager

object DataSourceModule {
    fun provideGeofenceFactory(): GeofenceFactory {
        return GeofenceFactory
    }
    fun provideGeofenceManager( context: Context): GeofenceManager {
        return GeofenceManager.getInstance(context)
    }
    fun provideGeofenceErrorMessages(): GeofenceErrorMessages {
        return GeofenceErrorMessages
    }
}
