/*
 * Handles geofence transition intents that are queued as background jobs. On an enter, it starts
 * scanning if scanning is stopped, broadcasts the enter, and adds the triggering fence ids to the
 * stored active-fence list. On an exit, it removes those ids, waits five seconds, and stops
 * scanning if no current fence is left, then broadcasts the exit. Scanning state lives in
 * SolbedexDataStorage.scanningInterval, where -1 means stopped; start() and stop() are the only
 * methods here that change it.
 */
package com.solbedex

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.solbedex.core.data.data_source.GeofenceErrorMessages
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.sendGeofenceEnterBroadcast
import com.solbedex.core.sendGeofenceExitBroadcast
import com.solbedex.core.sendLog
import com.solbedex.core.startGPSService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GeofenceTransitionsJobIntentService : JobIntentService() {
    /**
     * Any value other than enter or exit, such as a dwell transition, maps to the "Unknown" label.
     */
    private fun getTransitionString(transitionType: Int): String {
        return when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "Geofence transition entered"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "Geofence transition exited"
            else -> "Unknown geofence transition"
        }
    }
    /**
     * JobIntentService calls this once for each intent queued through enqueueWork.
     */
    override fun onHandleWork(intent: Intent) {
        Log.d("API", "onHandleWork intent")
        // In a fresh process the SDK is set up from its stored settings, as the worker does.
        if (SolbeDex.useCases == null) SolbeDex.setupSDK(applicationContext)
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An error event is only logged with its readable message; nothing is stored or broadcast
        // for it.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode)
            Log.e(TAG, errorMessage)
            return
        }

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences

            // Get the ids of the triggering geofences.
            val geofenceTransitionDetails = getGeofenceTransitionDetails(
                geofenceTransition,
                triggeringGeofences
            )
            // If useCases is still null after the setup step, the transition is dropped without
            // even the final log.
            SolbeDex.useCases?.sharedPreferenceUseCases?.let {
                when (geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        Log.d("EventSolbedex", "Enter to API Fence ${it.getAllCurrentFencesAPI()}")
                        // Scanning is started before the enter broadcast goes out and before the
                        // fence ids are stored.
                        start()
                        Log.d("API", "Apply -5")
                        sendGeofenceEnterBroadcast("GEOFENCE_ENTER_RECEIVED", geofenceTransitionDetails.toString())
                        // A null requestId is stored as an empty string.
                        it.addActiveFencesAPI(triggeringGeofences.map { fence -> fence.requestId ?: ""}.toMutableList())
                        Log.d("EventSolbedex", "Fences API list - ${it.getAllCurrentFencesAPI()}")
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> {
                        Log.d("EventSolbedex", "Exit from API Fence")
                        Log.d("API", "---------Stop service start----------")
                        // The exit work runs in a GlobalScope coroutine, so onHandleWork returns
                        // before the removal, the delay and the broadcast have finished.
                        GlobalScope.launch {
                            it.removeActiveFencesAPI(triggeringGeofences.map { fence -> fence.requestId ?: ""}.toMutableList())
                            delay(5000)
                            // For example, when leaving one of two overlapping fences, one id
                            // remains, so scanning keeps running and only the exit broadcast is
                            // sent.
                            if(it.getCurrentFenceAPI().isEmpty())
                                stop()
                            this@GeofenceTransitionsJobIntentService.sendGeofenceExitBroadcast("GEOFENCE_EXIT_RECEIVED", geofenceTransitionDetails.toString())
                            Log.d("EventSolbedex", "Fences API list - ${it.getAllCurrentFencesAPI()}")
                        }
                    }
                    else -> {
                        sendGeofenceExitBroadcast("GEOFENCE_DWELL_RECEIVED", geofenceTransitionDetails.toString())
                    }
                }

                Log.i(TAG, geofenceTransitionDetails.toString())
            }
        }
    }
    /**
     * Returns the request ids of the triggering fences in their given order, or an empty list when
     * none triggered.
     */
    private fun getGeofenceTransitionDetails(
        geofenceTransition: Int,
        triggeringGeofences: List<Geofence>
    ): ArrayList<String> {

        val transitionString = getTransitionString(geofenceTransition)

        // Get the Ids of each geofence that was triggered.
        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }

        return triggeringGeofencesIdsList
    }
    /**
     * Acts only when the interval is -1. It then sets the interval to 10 and calls
     * startGPSService, so repeated enters while scanning is running change nothing.
     */
    fun start() {
        Log.d("New service", "start called")
        if(SolbedexDataStorage(this).scanningInterval == -1L)
        {
            sendLog("Started. Changed scanning interval to 10")
            SolbedexDataStorage(this).scanningInterval = 10
            startGPSService()
        }
    }

    /**
     * Writes the -1 value that start() checks before it restarts scanning.
     */
    fun stop() {
        SolbedexDataStorage(this).scanningInterval = -1L
    }
    companion object {
        private const val TAG = "SolbedexServiceNew"
        /**
         * JobIntentService expects the same job id for every enqueue of this class.
         */
        private const val JOB_ID = 573
        private const val CHANNEL_ID = "channel_01"

        /**
         * Both arguments are force-unwrapped, so a null context or intent throws
         * NullPointerException.
         */
        fun enqueueWork(context: Context?, intent: Intent?) {
            JobIntentService.enqueueWork(
                context!!, GeofenceTransitionsJobIntentService::class.java,
                JOB_ID, intent!!
            )
        }
    }
}
