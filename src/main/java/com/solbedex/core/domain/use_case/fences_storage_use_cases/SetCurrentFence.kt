/*
 * Forwards one fence id to the current-fences repository's setCurrentFence, with no check that the
 * id exists.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.CurrentFencesRepository

class SetCurrentFence (
    private val currentFencesRepository: CurrentFencesRepository
) {
    operator fun invoke(id:Long){
        currentFencesRepository.setCurrentFence(id)
    }
}
