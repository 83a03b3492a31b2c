/*
 * Use case that passes a list of fence strings unchanged to the repository's addFences and returns
 * nothing.
 */
package com.solbedex.core.domain.use_case.shared_preference_use_cases

import com.solbedex.core.domain.repository.SharedPreferenceRepository

class AddActiveFencesAPI(
    private val sharedPreferenceRepository: SharedPreferenceRepository,
) {
    operator fun invoke(addFences: List<String>) {
        return sharedPreferenceRepository.addFences(addFences)
    }
}
