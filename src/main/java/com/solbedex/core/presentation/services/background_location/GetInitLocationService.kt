/*
 * Fetches a starting location when no geofences are cached. It first makes sure the SDK is set up
 * and then walks the chain of nullable use cases to reach the fence cache. If the cache is empty,
 * it asks for a fused location, stores the result in SolbedexDataStorage.initLocation, and
 * broadcasts "BroadcastGeoInitLocation" locally.
 */
package com.solbedex.core.presentation.services.background_location

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.solbedex.SolbeDex
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.di.UseCases
import com.solbedex.core.domain.use_case.shared_preference_use_cases.GetAllCurrentFencesAPI
import com.solbedex.core.domain.use_case.shared_preference_use_cases.SharedPreferenceUseCases
import com.solbedex.core.getFusedLocationRequest
import com.solbedex.core.sendLocalBroadcast

class GetInitLocationService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // In a fresh process the SDK is set up from its stored settings, as the worker does.
        if (SolbeDex.useCases == null) SolbeDex.setupSDK(applicationContext)
        // Each link of this chain can be null, for example when setup produced no use cases, and
        // then the work ends quietly.
        val useCases: UseCases? = SolbeDex.useCases
        val sharedPreferenceUseCases: SharedPreferenceUseCases? = useCases?.sharedPreferenceUseCases
        val getAllCurrentFencesAPI: GetAllCurrentFencesAPI? =
            sharedPreferenceUseCases?.getAllCurrentFencesAPI

        if (getAllCurrentFencesAPI != null) {
            // at start application retrieve location if we have no fences in cache
            if (getAllCurrentFencesAPI.invoke().isEmpty()) {
                val applicationContext = this.applicationContext
                applicationContext.getFusedLocationRequest { loc ->
                    SolbedexDataStorage(applicationContext).initLocation = loc
                    Log.d("API", "LOCATION INIT - $loc")
                    applicationContext.sendLocalBroadcast(
                        "BroadcastGeoInitLocation"
                    )
                }
            }
        }
    }

    companion object {
        private const val JOB_ID = 1005

        fun enqueueWork(context: Context, work: Intent) {
            // Job id 1005 keeps this work apart from GPSJobService's 1003, and every enqueue for
            // this class has to reuse it.
            JobIntentService.enqueueWork(context, GetInitLocationService::class.java, JOB_ID, work)
        }
    }
}
