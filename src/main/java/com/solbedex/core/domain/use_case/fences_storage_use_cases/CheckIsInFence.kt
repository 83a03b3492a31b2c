/*
 * A use case that asks the current-fences repository whether a fence id is active.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.CurrentFencesRepository

class CheckIsInFence(
    private val currentFencesRepository: CurrentFencesRepository
) {
    operator fun invoke(id: Long): Boolean {
        val res = currentFencesRepository.hasActiveFence(id)
        // A failed response or a null body both count as false; only a successful body of true
        // gives true.
        return if (res.isSuccessful) res.body() == true
        else false
    }
}
