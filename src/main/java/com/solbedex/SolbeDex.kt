/*
 * Sets up the SDK once per process and controls its background work. A Builder stores the caller's
 * choices in SolbeDexProperty fields and puts its context in the companion; build() then writes
 * only the changed values to SolbedexSettingsManager and marks the SDK created. start() needs that
 * context: it wires the network, repository and use-case objects into useCases and
 * servicesNetworkRequests, then enqueues SolbedexGeofenceService as unique work, which stop()
 * cancels. The other companion calls either update stored settings or send action broadcasts, and
 * all of them do nothing until a Builder has supplied a context.
 */
package com.solbedex

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.geofenceBroadcastPI
import com.solbedex.callbacks.SolbedexServiceCallback
import com.solbedex.core.data.data_source.GeofenceServerRequests
import com.solbedex.core.data.data_source.LTPServerRequests
import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.data.repository.CurrentFencesRepositoryShared
import com.solbedex.core.data.repository.FenceEnvRepositoryShared
import com.solbedex.core.data.repository.LocationRepositoryGoogle
import com.solbedex.core.data.repository.SharedPreferenceRepositoryImpl
import com.solbedex.core.di.DataSourceModule
import com.solbedex.core.di.DomainModule
import com.solbedex.core.di.NetworkModule
import com.solbedex.core.di.UseCases
import com.solbedex.core.di.UseCasesModule
import com.solbedex.core.domain.repository.APIRepository
import com.solbedex.core.domain.repository.GeofenceAPIRepository
import com.solbedex.core.domain.repository.SharedPreferenceRepository
import com.solbedex.core.domain.use_case.geofence_api_use_cases.GeofencesAPIUseCases
import com.solbedex.core.domain.use_case.location_use_case.LocationUseCase
import com.solbedex.core.domain.use_case.network_use_cases.NetworkUseCases
import com.solbedex.core.domain.use_case.shared_preference_use_cases.SharedPreferenceUseCases
import com.solbedex.core.presentation.services.ServicesNetworkRequests
import com.solbedex.core.presentation.services.solbedex_service.SolbedexGeofenceService
import com.solbedex.core.data.managers.SolbedexSettingsManager

/**
 * All runtime state lives in the companion, so there is one configuration per process. An instance
 * only holds Builder values until build() copies them to SolbedexSettingsManager.
 */
class SolbeDex private constructor() {

    companion object {

        /**
         * Public string names; each constant's value is the same text as its name.
         */
        const val SolbedexEventEnter = "SolbedexEventEnter"
        const val SolbedexEventDwell = "SolbedexEventDwell"
        const val SolbedexEventExit = "SolbedexEventExit"
        const val SolbedexEventCross = "SolbedexEventCross"
        const val SolbedexActionData = "SolbedexActionData"
        const val SolbedexActionBasic = "SolbedexActionBasic"
        const val SolbedexLocationName = "SolbedexLocationName"
        const val SolbedexActionDataContent = "SolbedexActionDataContent"
        const val SolbedexActionBasicContent = "SolbedexActionBasicContent"
        const val SolbedexLogMessage = "SolbedexLogMessage"
        const val SolbedexLogContent = "SolbedexLogContent"


        /**
         * Written by every Builder's init, even with null, so a later Builder without a context
         * makes the companion calls do nothing again.
         */
        private var mContext: Context? = null
        /**
         * Empty means none was given; updateInstanceId can fill it before any Builder exists, and
         * build() then persists it.
         */
        private var mInstanceId: String = ""
        /**
         * Null until setupSDK runs; each start() replaces it with a newly built graph.
         */
        var useCases: UseCases? = null
        var servicesNetworkRequests: ServicesNetworkRequests? = null
        private var pendingIntent: PendingIntent? = null
        /**
         * Only build() sets this, and only to true, so after the first build with a context every
         * later build() persists nothing.
         */
        private var isCreated: Boolean = false

        /**
         * Builds the layers bottom-up: server request sources, then repositories, then use cases.
         * Every call makes new objects, and the same APIRepository backs both the network and LTP
         * use cases.
         */
        fun setupSDK(appContext: Context) {
            // data
            val serverRequests: GeofenceServerRequests =
                NetworkModule.provideGeofenceAPI()
            val ltpServerRequests: LTPServerRequests =
                NetworkModule.provideLTPAPI()

            // domain layer
            val apiRepository: APIRepository =
                DomainModule.provideAPIRepository(serverRequests, ltpServerRequests)
            val geofenceApiRepository: GeofenceAPIRepository =
                DomainModule.provideGeofenceAPIRepository(
                    DataSourceModule.provideGeofenceFactory(),
                    DataSourceModule.provideGeofenceErrorMessages(),
                    appContext
                )
            // use cases
            val geofenceApiUseCases: GeofencesAPIUseCases =
                UseCasesModule.provideGeofencesAPIUseCases(geofenceApiRepository)
            val networkUseCases: NetworkUseCases =
                UseCasesModule.provideNetworkUseCases(apiRepository)
            // get shared preference repository
            val sharedPreference: SharedPreferenceRepository =
                SharedPreferenceRepositoryImpl(appContext)

            // get shared preference use cases
            val sharedPreferenceUseCases: SharedPreferenceUseCases =
                UseCasesModule.provideSharedPreferenceUseCase(
                    sharedPreference

                )
            val locationUseCase = LocationUseCase(LocationRepositoryGoogle(appContext))

            val ltpApiUseCase = UseCasesModule.provideLTPAPIUseCases(apiRepository)

            // One OfflineModeStorage is shared by both fence repositories, so current fences and
            // fence environment data go to the same store.
            val offlineModeStorage = OfflineModeStorage(appContext)
            val currentFencesRepository = CurrentFencesRepositoryShared(offlineModeStorage)
            val fenceEnvRepository = FenceEnvRepositoryShared(offlineModeStorage)
            val fencesStorageUseCase =
                UseCasesModule.provideFencesStorageUseCase(
                    currentFencesRepository,
                    fenceEnvRepository,
                    sharedPreference
                )

            useCases = UseCases(
                geofenceApiUseCases,
                networkUseCases,
                sharedPreferenceUseCases,
                locationUseCase,
                ltpApiUseCase,
                fencesStorageUseCase
            )

            // Reuses the networkUseCases instance already held in useCases rather than building a
            // second one.
            servicesNetworkRequests = ServicesNetworkRequests(networkUseCases)
        }

        fun isCreated(): Boolean {
            return isCreated
        }

        private fun setCreated(value: Boolean) {
            isCreated = value
        }


        /**
         * Without a context this does nothing. The dependency graph is rebuilt before work is
         * enqueued, so the worker finds useCases already set.
         */
        fun start() {
            val context = mContext
            if (context != null) {
                setupSDK(context)
                Log.d("SolbedexService", "on start")
                // Tagged with the same string as the unique work name below.
                val workRequest: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(SolbedexGeofenceService::class.java)
                        .addTag("solbedex_worker")
                        .build()
                Log.d("SolbedexService", "start work")
                // REPLACE under one unique name makes a repeated start() cancel the queued or
                // running worker, so at most one exists.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        "solbedex_worker",
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
            }
        }

        /**
         * Cancels by the unique name used in start(); useCases and servicesNetworkRequests stay
         * set.
         */
        fun stop() {
            if (mContext != null) {
                WorkManager.getInstance(mContext!!).cancelUniqueWork("solbedex_worker")
            }
        }


        /**
         * Null values become empty strings: for example, {"zone" to null} is stored as {"zone" to
         * ""}, and a null map is passed on as null. Without a context the tags are dropped, not
         * kept for a later build().
         */
        fun setTags(tags: Map<String, String?>?) {
            if (mContext != null) {
                val settingsManager = SolbedexSettingsManager.getInstance(mContext!!)!!
                settingsManager.setTags(tags?.mapValues { it.value.orEmpty() })
            }
        }

        /**
         * The id is kept in the companion first, so it survives a call made before any Builder.
         * With a context it is also written to the settings manager and announced by a broadcast
         * with no target component.
         */
        fun updateInstanceId(instanceId: String) {
            mInstanceId = instanceId
            if (mContext != null) {
                val settingsManager = SolbedexSettingsManager.getInstance(mContext!!)!!
                settingsManager.instanceId = instanceId

                val intent = Intent()
                intent.action = "SOLBEDEX_NEW_INSTANCE_ID_NEW"
                mContext!!.sendBroadcast(intent)
            }
        }

        /**
         * Only sends the broadcast; with no context nothing happens.
         */
        fun updateFences() {
            if (mContext != null) {
                val intent = Intent()
                intent.action = "SOLBEDEX_UPDATE_FENCES_NEW"
                mContext!!.sendBroadcast(intent)
            }
        }

        /**
         * Returns the caller's PendingIntent from setPendingIntent if there is one, otherwise a
         * geofence broadcast one. With neither that nor a context set, mContext!! throws
         * NullPointerException.
         */
        @SuppressLint("UnspecifiedImmutableFlag")
        fun getSolbedexPendingIntent(): PendingIntent {
            if (pendingIntent != null) {
                return pendingIntent as PendingIntent
            } else {
                return geofenceBroadcastPI(mContext!!)
            }
        }
    }

    /**
     * Each field reports isChanged once it is set to a value whose reference differs from the one
     * before, and build() copies only those fields.
     */
    private val mAppKey: SolbeDexProperty<String> = SolbeDexProperty()
    private val mUUID: SolbeDexProperty<String> = SolbeDexProperty()
    private val mDevMode: SolbeDexProperty<Boolean> = SolbeDexProperty()
    private val mOfflineMode: SolbeDexProperty<Boolean> = SolbeDexProperty()
    private val mTags: SolbeDexProperty<Map<String, String>> = SolbeDexProperty()
    private val mSilenceStart: SolbeDexProperty<Int> = SolbeDexProperty()
    private val mSilenceStop: SolbeDexProperty<Int> = SolbeDexProperty()
    private val mServiceCallback: SolbeDexProperty<SolbedexServiceCallback> = SolbeDexProperty()

    /**
     * The context may be null; init puts it in the companion regardless, while the settings only
     * reach storage when build() runs with a context.
     */
    class Builder(context: Context?, appKey: String, callback: SolbedexServiceCallback?) {
        private val solbedex: SolbeDex
        fun setUUID(value: String): Builder {
            solbedex.mUUID.value = value
            return this
        }

        fun setDevMode(value: Boolean): Builder {
            solbedex.mDevMode.value = value
            return this
        }

        fun setOfflineMode(value: Boolean): Builder {
            solbedex.mOfflineMode.value = value
            return this
        }

        fun setTags(value: Map<String, String>): Builder {
            solbedex.mTags.value = value
            return this
        }

        // No range check is made here; build() stores the window only when both ends have been
        // set.
        fun setSilenceWindow(start: Int, stop: Int): Builder {
            solbedex.mSilenceStart.value = start
            solbedex.mSilenceStop.value = stop
            return this
        }

        // Writes to the companion at once, so the intent takes effect even if build() is never
        // called or skips everything because the SDK is already created.
        fun setPendingIntent(pendingIntent: PendingIntent): Builder {
            Companion.pendingIntent = pendingIntent
            return this
        }

        fun build() {
            // Once created, values from this Builder are ignored, though init has already replaced
            // the context and setPendingIntent has already applied.
            if (!SolbeDex.isCreated()) {
                // With no context nothing is persisted and the object is not marked created, so a
                // later Builder with a context still persists its settings.
                if (Companion.mContext != null) {
                    // Always true here: init assigned the non-null appKey over an initial null, so
                    // the key is written on every first build.
                    if (solbedex.mAppKey.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!.appKey =
                            solbedex.mAppKey.value

                    if (solbedex.mUUID.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!.UUID =
                            solbedex.mUUID.value

                    if (solbedex.mDevMode.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!
                            .devMode = solbedex.mDevMode.value!!

                    if (solbedex.mOfflineMode.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!
                            .offlineMode = solbedex.mOfflineMode.value!!


                    if (solbedex.mTags.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!.setTags(
                            solbedex.mTags.value
                        )

                    // Both ends must have been set; with only one, no window is stored.
                    if (solbedex.mSilenceStart.isChanged && solbedex.mSilenceStop.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!
                            .setSilenceWindow(
                                solbedex.mSilenceStart.value!!,
                                solbedex.mSilenceStop.value!!
                            )

                    // Set only when the Builder received a non-null callback.
                    if (solbedex.mServiceCallback.isChanged)
                        SolbedexSettingsManager.getInstance(Companion.mContext!!)!!.serviceCallback =
                            solbedex.mServiceCallback.value

                    // An id given earlier through updateInstanceId is persisted here; nothing is
                    // written while the id is still empty.
                    if (mInstanceId != "") SolbedexSettingsManager.getInstance(Companion.mContext!!)!!
                        .instanceId = mInstanceId
                    SolbeDex.setCreated(true)
                }
            }
        }

        // Runs during construction, so solbedex exists before any setter can be called on the
        // returned Builder.
        init {
            solbedex = SolbeDex()
            solbedex.mAppKey.value = appKey
            if (callback != null) solbedex.mServiceCallback.value = callback
            Companion.mContext = context
        }
    }
}
