/*
 * Runs one pass of the service's work. It starts the lock job and rebuilds the Retrofit client. It
 * registers WorkReceiver once, then runs checkRecognitionStatus, init and onStart in that order.
 * Finally it waits for the lock job, queues the same class to run again one minute later, and
 * calls onDestroy. mRetrofit, workBroadcastReceiver and isRegisterReceiver are service fields that
 * outlive this call.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.Context
import android.content.IntentFilter
import android.os.Build

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
|******************************************
|
|     This is part of @SolbedexService
|
|*****************************************
 */

/*
*Basic logic of doWork */

internal suspend fun SolbedexService.startWork() {


    lockWorkerJob = lockWorker()

    val logInterceptor = HttpLoggingInterceptor().apply {
        // Level NONE makes the interceptor log nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }
    val client = OkHttpClient.Builder()
        .readTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(logInterceptor)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        .build()
    mRetrofit = Retrofit.Builder()
        .baseUrl(URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // the receiver is registered only once per service instance
    if (!isRegisterReceiver) {
        workBroadcastReceiver = WorkReceiver()
        val workFilter = IntentFilter().apply {
            addAction("BroadcastGeoInitLocation")
            addAction("BroadcastGeoCurrentLocation")
            addAction("BroadcastBeaconUpdate")
            addAction("SOLBEDEX_NEW_INSTANCE_ID_NEW")
            addAction("SOLBEDEX_UPDATE_FENCES_NEW")
            addAction("BroadcastGeoCurrentLocationOffline")
            addAction("GEOFENCE_EXIT_RECEIVED")
        }
        // TIRAMISU is API 33; from that level on, the not-exported flag keeps other apps from
        // sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(workBroadcastReceiver, workFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(workBroadcastReceiver, workFilter)
        }
        isRegisterReceiver = true
    }

    checkRecognitionStatus()
    init()
    // async is awaited at once, so this call suspends until onStart finishes on the IO dispatcher.
    GlobalScope.async(Dispatchers.IO) {
        onStart()
    }.await()

    // The follow-up request is not queued until the lock job started at the top has completed.
    lockWorkerJob?.join()

    // REPLACE drops any pending run under this unique name, so at most one delayed run stays
    // queued.
    WorkManager.getInstance(applicationContext).enqueueUniqueWork(
        "solbedex_main_worker",
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequest.Builder(SolbedexService::class.java)
            .addTag("solbedex_main_worker")
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()
    )

    onDestroy()
}
