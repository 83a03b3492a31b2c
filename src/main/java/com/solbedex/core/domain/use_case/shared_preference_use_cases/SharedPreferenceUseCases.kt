/*
 * Groups the four fence use cases into one value, so callers can take them as a single dependency.
 */
package com.solbedex.core.domain.use_case.shared_preference_use_cases

data class SharedPreferenceUseCases(
    val addActiveFencesAPI: AddActiveFencesAPI,
    val getCurrentFenceAPI: GetCurrentFenceAPI,
    val removeActiveFencesAPI: RemoveActiveFencesAPI,
    val getAllCurrentFencesAPI: GetAllCurrentFencesAPI,
)
