/*
 * A use case that clears every active fence in the shared-preference repository, not in the
 * current-fences repository.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.SharedPreferenceRepository

class ClearActiveFences(
    private val sharedPreferenceRepository: SharedPreferenceRepository
) {
    operator fun invoke() {
        sharedPreferenceRepository.removeAllCurrentFences()
    }
}
