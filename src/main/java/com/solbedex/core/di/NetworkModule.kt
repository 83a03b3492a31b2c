package com.solbedex.core.di

import com.solbedex.core.data.data_source.GeofenceServerRequests
import com.solbedex.core.data.data_source.LTPServerRequests
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    /**
     * Base URLs of the fence service and the LTP server. Settable, so a host or test can point the
     * SDK at another server; SolbeDex.setupSDK reads them when it builds the clients.
     */
    var baseUrl = "https://api.fence-service.example"
    var ltpBaseUrl = "https://live.fence-service.example/"

    /**
     * Each call builds a new logger, client and Retrofit, so results of separate calls share no
     * connection pool.
     */
    fun provideGeofenceAPI(): GeofenceServerRequests {
        return provideGeofenceServerRequests(provideRetrofit(provideOkHttpClient(provideLogInterceptor())))
    }

    private fun provideGeofenceServerRequests(retrofit: Retrofit): GeofenceServerRequests {
        return retrofit.create(GeofenceServerRequests::class.java)
    }

    private fun provideRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideOkHttpClient(logInterceptor: HttpLoggingInterceptor): OkHttpClient {
        // Read and connect timeouts are 15 seconds each; no overall call timeout is set.
        return OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
            .build()
    }

    private fun provideLogInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().also {
            // HEADERS logs each request and response line with its headers, the Authorization
            // token hidden; bodies, which carry the login, are not logged.
            it.level = HttpLoggingInterceptor.Level.HEADERS
            it.redactHeader("Authorization")
        }
    }

    private fun provideLTPClient(logInterceptor: HttpLoggingInterceptor): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logInterceptor)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
            .apply {
                // Retries unsuccessful responses up to three more times
                this.interceptors().add(Interceptor {
                    // The logger was added first, so it logs one request and only the final
                    // response, not each retry.
                    val request = it.request()
                    var response = it.proceed(request)
                    var tryCount = 0
                    // Example: a request that fails every time is sent four times, and the fourth
                    // response is returned unchanged. An exception from proceed ends the loop with
                    // no retry.
                    while (!response.isSuccessful && tryCount < 3) {
                        tryCount++
                        response.close()
                        response = it.proceed(request)
                    }
                    response
                })
            }
            .build()
    }

    private fun provideLTPRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(ltpBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Like provideGeofenceAPI, each call builds a new client.
     */
    fun provideLTPAPI(): LTPServerRequests {
        return provideLTPRetrofit(provideLTPClient(provideLogInterceptor())).create(LTPServerRequests::class.java)
    }
}
