/*
 * Builds an AuthRequest from the fixed credentials in Config and posts it through the repository;
 * the Response<Void> carries no body, so only its status and headers are of use.
 */
package com.solbedex.core.domain.use_case.ltp_api_use_cases

import com.solbedex.Config
import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.rest.AuthRequest
import retrofit2.Response

class LTPServerAuth(
    private val apiRepository: APIRepository
) {
    /**
     * Logs in with the SDK's own account; the token comes back in the Authorization header.
     */
    suspend operator fun invoke(): Response<Void> {
        return apiRepository.authLTPServer(AuthRequest(Config.LTP_LOGIN, Config.LTP_PASSWORD))
    }
}
