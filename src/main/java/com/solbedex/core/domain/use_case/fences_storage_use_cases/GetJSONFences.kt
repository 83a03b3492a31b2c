/*
 * A use case that reads the stored fences as raw JSON text.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.FencesEnvironmentRepository

class GetJSONFences(
    private val fencesEnvironmentRepository: FencesEnvironmentRepository
) {
    operator fun invoke(): String {
        val res = fencesEnvironmentRepository.getJSONFences()
        // A failed response or a null body both give an empty string rather than null.
        return if (res.isSuccessful) res.body() ?: ""
        else ""
    }
}
