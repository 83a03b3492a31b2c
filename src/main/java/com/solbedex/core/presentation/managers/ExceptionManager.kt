/*
 * Sends an exception report over the network when the device is online. sendException checks
 * connectivity, then builds an ExceptionData with getExceptionData. It then sends that report with
 * the settings manager's installID on a background coroutine, and only logs a failed send.
 */
package com.solbedex.core.presentation.managers

import android.content.Context
import android.util.Log
import com.solbedex.core.checkInternetConnection
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.ExceptionData
import com.solbedex.core.domain.model.service_classes.VariableData
import com.solbedex.core.domain.use_case.network_use_cases.NetworkUseCases
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ExceptionManager {
    const val VERSION = "2.7.11.02"

    private fun getExceptionData(
        exception: Exception,
        variables: Map<String, String>
    ): ExceptionData {
        val reason = exception.message
        val callstack = exception.stackTrace.map { it.toString() }.toTypedArray()
        val variablesState = variables.map { VariableData(it.key, it.value) }.toTypedArray()
        // A null message becomes an empty reason, and each map entry becomes a VariableData, so a
        // map of "step" to "3" gives one VariableData("step", "3").
        return ExceptionData(reason.orEmpty(), callstack, variablesState)
    }

    fun sendException(
        ctx: Context,
        networkUseCases: NetworkUseCases,
        exception: Exception,
        variables: Map<String, String>
    ) {
        // When offline, the method returns without building or sending a report.
        if (ctx.checkInternetConnection()) {
            val data = getExceptionData(exception, variables)

            // The method returns before the request finishes, and the job is not cancelled with
            // any caller.
            GlobalScope.launch(Dispatchers.IO) {
                // A failed call (server down, timeout) drops the report, as being offline does.
                try {
                    networkUseCases.sendException(
                        SolbedexSettingsManager.getInstance(ctx)!!.installID,
                        reason = data.reason,
                        callstack = data.callstack,
                        variables_state = data.variables_state
                    )
                } catch (e: Exception) {
                    Log.d("ExceptionManager", "Error report not sent: ${e.message}")
                }
            }
        }
    }
}
