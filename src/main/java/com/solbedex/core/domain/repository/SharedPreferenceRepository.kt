/*
 * Declares a string-keyed store of the current fence and the list of active fences.
 */
package com.solbedex.core.domain.repository

interface SharedPreferenceRepository {
    fun getCurrentFence(): String
    fun removeActiveFences(removeFences: List<String>)
    fun addFences(addFences: List<String>)
    fun getAllCurrentFences(): List<String>
    fun removeAllCurrentFences()
}
