/*
 * Groups the five geofence API use cases into one holder, and callers invoke its properties
 * directly.
 */
package com.solbedex.core.domain.use_case.geofence_api_use_cases

class GeofencesAPIUseCases(
    val getGeofenceDetail:GetGeofenceDetail,
    val getGeofencesFence:GetGeofencesFence,
    val saveFences:SaveFences,
    val getErrorFromCode: GetErrorFromCode,
    val getErrorFromException: GetErrorFromException
)
