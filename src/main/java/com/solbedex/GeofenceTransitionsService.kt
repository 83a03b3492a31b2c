/*
 * Handles geofence events delivered to a foreground service: each start intent is turned into a
 * GeofencingEvent, and enter or exit transitions update a stored list of active fence request ids
 * through the shared-preference use cases. Entering turns scanning on by setting the stored
 * scanning interval and starting the GPS service, then broadcasts the triggering ids. Exiting
 * removes the ids, waits five seconds, and resets the interval to -1 only if no current fence
 * remains, then broadcasts. The stored scanning interval doubles as the on/off flag, with -1
 * meaning off.
 */
package com.solbedex

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import com.solbedex.core.data.data_source.GeofenceErrorMessages
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.presentation.services.general.ForegroundService
import com.solbedex.core.sendGeofenceEnterBroadcast
import com.solbedex.core.sendGeofenceExitBroadcast
import com.solbedex.core.sendLog
import com.solbedex.core.startGPSService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GeofenceTransitionsService : ForegroundService() {
    @SuppressLint("LogNotTimber")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("API", "onHandleWork intent")
        // A sticky restart delivers no intent, so there is no event to handle.
        val geofencingEvent = GeofencingEvent.fromIntent(intent ?: return START_STICKY)

        // An event carrying an error code is logged with its readable message, and the service
        // asks not to be restarted, since there is nothing to process.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode)
            Log.e(TAG, errorMessage)
            return START_NOT_STICKY
        }

        val geofenceTransition = geofencingEvent.geofenceTransition
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            val triggeringGeofences = geofencingEvent.triggeringGeofences
            val geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeringGeofences)
            // If the use cases are not set up, the transition is dropped entirely, including the
            // detail log at the end of this block.
            SolbeDex.useCases?.sharedPreferenceUseCases?.let {
                when (geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        Log.d("EventSolbedex", "Enter to API Fence ${it.getAllCurrentFencesAPI()}")
                        start()
                        Log.d("API", "Apply -5")
                        this@GeofenceTransitionsService.sendGeofenceEnterBroadcast(
                            "GEOFENCE_ENTER_RECEIVED",
                            geofenceTransitionDetails.toString()
                        )
                        // Request ids that are null are stored as empty strings, so the list gets
                        // one entry per triggering fence.
                        it.addActiveFencesAPI(triggeringGeofences.map { fence ->
                            fence.requestId ?: ""
                        }.toMutableList())
                        Log.d("EventSolbedex", "Fences API list - ${it.getAllCurrentFencesAPI()}")
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> {
                        Log.d("EventSolbedex", "Exit from API Fence")
                        Log.d("API", "---------Stop service start----------")
                        // The exit work runs in a coroutine so the five-second wait does not hold
                        // up onStartCommand, which returns START_STICKY straight away.
                        GlobalScope.launch {
                            it.removeActiveFencesAPI(triggeringGeofences.map { fence ->
                                fence.requestId ?: ""
                            }.toMutableList())
                            // The emptiness check runs only after this pause, so whatever
                            // getCurrentFenceAPI returns five seconds later, not at the moment of
                            // removal, decides whether stop() is called.
                            delay(5000)
                            if (it.getCurrentFenceAPI().isEmpty()) {
                                stop()
                            }
                            this@GeofenceTransitionsService.sendGeofenceExitBroadcast(
                                "GEOFENCE_EXIT_RECEIVED",
                                geofenceTransitionDetails.toString()
                            )
                            Log.d(
                                "EventSolbedex",
                                "Fences API list - ${it.getAllCurrentFencesAPI()}"
                            )
                        }
                    }
                    else -> {
                        sendGeofenceExitBroadcast(
                            "GEOFENCE_DWELL_RECEIVED",
                            geofenceTransitionDetails.toString()
                        )
                    }
                }
                Log.i(TAG, geofenceTransitionDetails.toString())
            }
        }
        return START_STICKY
    }

    fun start() {
        Log.d("New service", "start called")
        // A scanning interval of -1 marks scanning as off; only then is it set to 10 and the GPS
        // service started, so a second enter event while scanning is on starts nothing.
        if (SolbedexDataStorage(this).scanningInterval == -1L) {
            SolbedexDataStorage(this).scanningInterval = 10
            sendLog("Started. Changed scanning interval to 10")
            startGPSService()
        }
    }

    fun stop() {
        // Resetting to -1 is what lets the next start() turn scanning on again; no service is
        // stopped here.
        SolbedexDataStorage(this).scanningInterval = -1
    }

    /**
     * Returns just the request ids of the triggering fences, in event order; its toString() is the
     * payload of both broadcasts and the final log.
     */
    private fun getGeofenceTransitionDetails(
        geofenceTransition: Int,
        triggeringGeofences: List<Geofence>
    ): ArrayList<String> {

        val geofenceTransitionString = getTransitionString(geofenceTransition)

        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }
        return triggeringGeofencesIdsList
    }

    /**
     * Returns a readable description of the geofence transition type.
     */
    private fun getTransitionString(transitionType: Int): String {
        // Any value other than enter or exit maps to the unknown text.
        return when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "Geofence transition entered"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "Geofence transition exited"
            else -> "Unknown geofence transition"
        }
    }

    companion object {

        private const val TAG = "SolbedexServiceNew"

        private const val JOB_ID = 573

        private const val CHANNEL_ID = "channel_01"
    }
}
