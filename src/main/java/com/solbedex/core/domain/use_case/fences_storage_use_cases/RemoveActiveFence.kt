/*
 * Use case that forwards a list of fence ids, unchanged and unchecked, to the current-fences
 * repository's removeActiveFences.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.CurrentFencesRepository

class RemoveActiveFence (
    private val currentFencesRepository: CurrentFencesRepository
) {
    operator fun invoke(removeFences: List<Long>){
        currentFencesRepository.removeActiveFences(removeFences)
    }
}
