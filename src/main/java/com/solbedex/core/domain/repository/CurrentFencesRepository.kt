/*
 * Declares storage for the current fence id and the set of active fence ids, with reads wrapped in
 * a Retrofit Response.
 */
package com.solbedex.core.domain.repository

import retrofit2.Response

interface CurrentFencesRepository {
    fun getCurrentFence(): Response<Long>
    fun setCurrentFence(id: Long)
    fun hasActiveFence(id: Long): Response<Boolean>
    fun removeActiveFences(removeFences: List<Long>)
    fun addActiveFences(addFences: List<Long>)
}
