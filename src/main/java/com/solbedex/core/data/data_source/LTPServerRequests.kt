/*
 * Retrofit interface whose paths are fixed relative to the base URL. Login returns no body, and
 * fences arrive as raw JSON with the token sent unchanged.
 */
package com.solbedex.core.data.data_source

import com.solbedex.rest.AuthRequest
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface LTPServerRequests {
    @POST("api/auth/login")
    suspend fun auth(
        @Body request: AuthRequest
    ): Response<Void>

    @GET("api/collider/solbedex/test_project")
    suspend fun getFences(
        @Header("Authorization") token: String
    ): Response<JsonObject>
}
