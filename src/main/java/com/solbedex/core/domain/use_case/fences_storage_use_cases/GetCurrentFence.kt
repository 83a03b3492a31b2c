/*
 * A use case that reads the current fence id.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.CurrentFencesRepository

class GetCurrentFence(
    private val currentFencesRepository: CurrentFencesRepository
) {
    operator fun invoke(): Long {
        val res = currentFencesRepository.getCurrentFence()
        // A failed response and a null body both return -1, so callers cannot tell these two cases
        // apart.
        return if (res.isSuccessful) res.body() ?: -1
        else -1
    }
}
