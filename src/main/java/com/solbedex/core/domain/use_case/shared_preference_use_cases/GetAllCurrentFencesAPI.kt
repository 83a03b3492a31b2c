/*
 * Use case that returns the list of fence strings from the repository's getAllCurrentFences,
 * without filtering it.
 */
package com.solbedex.core.domain.use_case.shared_preference_use_cases

import com.solbedex.core.domain.repository.SharedPreferenceRepository

class GetAllCurrentFencesAPI(
    private val sharedPreferenceRepository: SharedPreferenceRepository,
) {
    operator fun invoke(): List<String> {
        return sharedPreferenceRepository.getAllCurrentFences()
    }
}
