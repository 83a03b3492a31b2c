/*
 * Use case that returns the single fence string from the repository's getCurrentFence, passed
 * through unchanged.
 */
package com.solbedex.core.domain.use_case.shared_preference_use_cases

import com.solbedex.core.domain.repository.SharedPreferenceRepository

class GetCurrentFenceAPI(
    private val sharedPreferenceRepository: SharedPreferenceRepository,
) {
    operator fun invoke(): String {
        return sharedPreferenceRepository.getCurrentFence()
    }
}
