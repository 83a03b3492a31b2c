/*
 * Forwards a JSON string unchanged to the fences-environment repository's saveJSONFences; no
 * parsing or validation happens here.
 */
package com.solbedex.core.domain.use_case.fences_storage_use_cases

import com.solbedex.core.domain.repository.FencesEnvironmentRepository

class SaveJSONFences (
    private val fencesEnvironmentRepository: FencesEnvironmentRepository
) {
    operator fun invoke(jsonStr:String){
        fencesEnvironmentRepository.saveJSONFences(jsonStr)
    }
}
