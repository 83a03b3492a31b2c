/*
 * Passes every shared-preference repository call to a GeofenceAPIStorage built from the given
 * context. Its methods read and change the current fence and the list of active fence names.
 */
package com.solbedex.core.data.repository

import android.content.Context
import com.solbedex.core.data.data_source.preference_storages.GeofenceAPIStorage
import com.solbedex.core.domain.repository.SharedPreferenceRepository

class SharedPreferenceRepositoryImpl(
    val context: Context
) : SharedPreferenceRepository {
    private val geofenceAPIStorage = GeofenceAPIStorage(context)

    override fun getCurrentFence(): String {
        return geofenceAPIStorage.getCurrentFence()
    }

    override fun removeActiveFences(removeFences: List<String>) {
        geofenceAPIStorage.removeActiveFences(removeFences)
    }

    override fun addFences(addFences: List<String>) {
        geofenceAPIStorage.addFences(addFences)
    }

    override fun getAllCurrentFences(): List<String> {
        return geofenceAPIStorage.getAllCurrentFences()
    }

    /**
     * This clears the list through GeofenceAPIStorage.clearActiveFences.
     */
    override fun removeAllCurrentFences() {
        geofenceAPIStorage.clearActiveFences()
    }


}
