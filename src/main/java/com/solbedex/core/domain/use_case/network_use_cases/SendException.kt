/*
 * Reports a caught error: the reason, call stack and variable snapshot are wrapped in
 * ExceptionData, then in an ExceptionRequest with the install id and ExceptionManager.VERSION, and
 * posted through the repository.
 */
package com.solbedex.core.domain.use_case.network_use_cases

import com.solbedex.core.domain.model.service_classes.ExceptionData
import com.solbedex.core.domain.model.service_classes.ExceptionRequest
import com.solbedex.core.domain.model.service_classes.VariableData
import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.core.presentation.managers.ExceptionManager
import retrofit2.Response

class SendException(
    private val apiRepository: APIRepository
) {
    suspend operator fun invoke(
        installId: Long,
        reason: String,
        callstack: Array<String>,
        variables_state: Array<VariableData>
    ): Response<Any> {
        // Arrays go out as given, so an empty call stack or variable list is sent empty rather
        // than dropped.
        return apiRepository.sendException(
            ExceptionRequest(installId, ExceptionData(reason, callstack, variables_state), ExceptionManager.VERSION)
        )
    }
}
