/*
 * Fetches fences through the repository's LTP call with the given token, returning the raw
 * Retrofit response so the caller checks status and parses the JSON.
 */
package com.solbedex.core.domain.use_case.ltp_api_use_cases

import com.google.gson.JsonObject
import com.solbedex.core.domain.repository.APIRepository
import retrofit2.Response

class LTPGetFences(
    private val apiRepository: APIRepository
) {
    suspend operator fun invoke(token: String): Response<JsonObject> {
        return apiRepository.getFencesLTP(token)
    }
}
