/*
 * Builds a single Geofence from a name, a type, an optional geometry and a radius through the
 * repository, passing a null geometry and a null result through without checks.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.google.android.gms.location.Geofence
import com.vividsolutions.jts.geom.Geometry

class GetGeofenceDetail (
    private val geofenceAPIRepository: GeofenceAPIRepository
) {
    suspend operator fun invoke(name:String,type:String, geometry: Geometry?, radius: Float): Geofence? {
        return geofenceAPIRepository.getFence(name,type,geometry,radius)
    }
}
