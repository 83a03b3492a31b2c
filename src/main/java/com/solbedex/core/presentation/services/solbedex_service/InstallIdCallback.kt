/*
 * Handles the result of the install-ID request. A non-null body clears attempts, saves the ID to
 * settings and starts tracking. A null body or a failed call instead schedules another
 * getInstallID call with the same arguments after a delay. Only the null-body path reports an
 * exception. The delay comes from the service's attemptRetryInverval in seconds, and the retry
 * runs in a global coroutine that is not tied to any lifecycle.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.util.Log

import com.solbedex.managers.ExceptionManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.rest.GetInstallIDResponse

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class InstallIdCallback(
    private val service: SolbedexService,
    private val appKey: String,
    private val instanceId: String?
) : Callback<GetInstallIDResponse> {
    override fun onResponse(
        call: Call<GetInstallIDResponse>,
        response: Response<GetInstallIDResponse>
    ) {
        if (service.mDevMode) {
            Log.d(service.TAG, "Response body:$response")
            Log.d(service.TAG, "Response.isSuccessful().:" + response.isSuccessful())
        }
        // Any non-null body counts as success, whatever the HTTP status is; isSuccessful is only
        // logged.
        if (response.body() != null) {
            val body = response.body()
            if (service.mDevMode) {
                Log.i(service.TAG, "Getting Install ID has succeeded!")
                Log.d(service.TAG, "" + body!!.getID())
            }
            service.clearAttempts()
            SolbedexSettingsManager.getInstance(service.mCtx).setInstallID(body!!.getID())
            service.initTracking()
        } else {
            if (service.mDevMode) {
                Log.i(service.TAG, "Wrong Install ID!")
            }
            ExceptionManager.sendException(
                service.mCtx,
                service.mRetrofit,
                NullPointerException("responce.body is null"),
                hashMapOf()
            )
            // An interval of 5, for example, gives a 5000 ms delay before the retry.
            val timeout = service.attemptRetryInverval
            if (service.mDevMode) {
                Log.i(service.TAG, "Getting Install ID after $timeout seconds")
            }
            // Retry after the back-off interval (in seconds)
            GlobalScope.async {
                delay((timeout * 1000).toLong())
                // The retry reuses the original appKey and instanceId, and instanceId may be null.
                service.getInstallID(appKey, instanceId)
            }
        }
    }

    override fun onFailure(
        call: Call<GetInstallIDResponse>,
        t: Throwable
    ) {
        if (service.mDevMode) {
            Log.i(service.TAG, "Getting Install ID has failed!")
        }
        val timeout = service.attemptRetryInverval
        if (service.mDevMode) {
            Log.i(service.TAG, "Getting Install ID after $timeout seconds")
        }
        GlobalScope.async {
            delay((timeout * 1000).toLong())
            service.getInstallID(appKey, instanceId)
        }
    }

}
