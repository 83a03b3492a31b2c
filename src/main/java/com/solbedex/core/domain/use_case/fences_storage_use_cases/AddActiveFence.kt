/*
 * A use case that passes a list of fence ids to the current-fences repository so they are marked
 * active.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.CurrentFencesRepository

class AddActiveFence(
    private val currentFencesRepository: CurrentFencesRepository
) {
    operator fun invoke(fences: List<Long>) {
        currentFencesRepository.addActiveFences(fences)
    }
}
