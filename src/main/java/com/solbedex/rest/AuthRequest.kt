/*
 * Holds login credentials, mapped to the keys login and password for form fields and JSON.
 */
package com.solbedex.rest

import com.google.gson.annotations.SerializedName

import retrofit2.http.Field

data class AuthRequest(@Field("login") @SerializedName("login") val login: String,
                       @Field("password") @SerializedName("password") val password: String)
