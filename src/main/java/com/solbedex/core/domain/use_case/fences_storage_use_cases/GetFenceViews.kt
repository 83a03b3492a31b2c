/*
 * A use case that returns the stored fence views as a list.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.domain.repository.FencesEnvironmentRepository

class GetFenceViews(
    private val fencesEnvironmentRepository: FencesEnvironmentRepository
) {
    operator fun invoke(): ArrayList<SolbedexFenceView> {
        val res = fencesEnvironmentRepository.getFenceViews()
        // A failed response or a null body gives a new empty list, so the result is never null and
        // callers can loop over it directly.
        return if (res.isSuccessful) res.body() ?: ArrayList()
        else ArrayList()
    }
}
