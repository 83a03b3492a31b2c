/*
 * A use case that returns the stored fences as an array.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.classes.SolbedexFence
import com.solbedex.core.domain.repository.FencesEnvironmentRepository

class GetFences(
    private val fencesEnvironmentRepository: FencesEnvironmentRepository
) {
    operator fun invoke(): Array<SolbedexFence> {
        val res = fencesEnvironmentRepository.getFences()
        // A failed response or a null body gives an empty array, so callers always get a non-null
        // result.
        return if (res.isSuccessful) res.body() ?: arrayOf()
        else arrayOf()
    }
}
