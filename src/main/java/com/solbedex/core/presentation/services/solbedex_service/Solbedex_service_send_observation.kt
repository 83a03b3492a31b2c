/*
 * Reports one observation (GPS fix, beacon readings and tags) to the server and acts on the events
 * the server sends back. sendObservation holds a partial wake lock and runs the request on an IO
 * coroutine. It blocks its caller until that coroutine ends, then releases the lock and returns
 * the success flag. For each returned event, confirmEvent finds the matching stored fence by id,
 * and for beacons also by proximity. It updates the fence's inside state and broadcasts an enter,
 * exit, dwell or crossing intent, and confirmEventType then deactivates that fence's events of the
 * same type. Event payloads become message broadcasts unless the silence-time check holds.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.core.sendLocalBroadcast
import com.solbedex.core.checkSilenceTime
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.BeaconData
import com.solbedex.core.domain.model.service_classes.GPSData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

//SEND OBSERVATION EXTENTION
suspend fun SolbedexGeofenceService.sendObservation(gpsdata: GPSData, tags: Map<String, String>, beacondata: Array<BeaconData>): Boolean {

    // The partial wake lock keeps the CPU running while the request is in flight. It is acquired
    // before the launch and released in the finally block below, so a cancelled join still
    // releases it.
    var powerManager = mCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
    var wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "MyApp::MyWakelockTag"
    ).apply {
        acquire()
    }

    // This stays false unless the success callback runs with a non-null response. A null
    // servicesNetworkRequests skips the call entirely and leaves it false.
    var result: Boolean = false

    val job = GlobalScope.launch(Dispatchers.IO) {

        log("Sending observation to server...")

        try {

            // Any exception thrown while issuing the request, including from the non-null
            // assertion on the settings manager, lands in the catch below and yields false.
            SolbeDex.servicesNetworkRequests?.sendObservation(gpsdata, beacondata, tags, SolbedexSettingsManager.getInstance(mCtx)!!.installID, {

                log("Observation was sent successfully!")

                if (serviceState.mDevMode) {
                    mCtx.sendLocalBroadcast(ServiceActions.REPORT_SENT)
                }

                // A success callback with a null response still counts as failure.
                if (it != null) {
                    log("Id - " + it.id)
                    log("Events - " + it.events)

                    if (it.events != null) {

                        for (event in it.events!!) {

                            // Events that carry a proximity go to the beacon overload, which only
                            // matches beacon fences whose stored proximity equals it. All other
                            // events go to the id-only overload.
                            if (event.proximity != null) {
                                this@sendObservation.confirmEvent(event.locationID, event.eventType, event.proximity!!)
                            } else {
                                this@sendObservation.confirmEvent(event.locationID, event.eventType)
                            }

                            if (event.data != null) {

                                log("Event Data - " + event.data)
                                //SHOULD NOT SEND MESSAGES!!!

                                if (!mCtx.checkSilenceTime()) {

                                    log("Silence time: NO")

                                    // The map is changed in place: the three gm:msg keys are
                                    // pulled out as the basic message, and whatever remains is the
                                    // custom data. For example, {gm:msg:title=Hi,
                                    // gm:msg:body=Sale, promo=5} gives a basic action with
                                    // image_url "" and a data action holding only {promo=5}.
                                    val data: HashMap<String, String> = event.data!!

                                    //REMOVING SYSTEM DATA
                                    val title = data["gm:msg:title"]
                                    val body = data["gm:msg:body"]
                                    val image_url = data["gm:msg:image_url"]
                                    data.remove("gm:msg:title")
                                    data.remove("gm:msg:body")
                                    data.remove("gm:msg:image_url")

                                    val actionBasic = SolbedexActionBasic(title ?: "", body ?: "", image_url ?: "")
                                    val actionData = SolbedexActionData(data)

                                    // The data broadcast is sent only when keys other than the
                                    // three message keys remain.
                                    if (data.size > 0) {
                                        val actionIntent = Intent()
                                        actionIntent.action = "SolbedexActionData"
                                        actionIntent.putExtra("SolbedexActionDataContent", actionData)
                                        mCtx.sendBroadcast(actionIntent)
                                    }

                                    // Both title and body must be present for the basic broadcast,
                                    // but a missing image_url alone does not block it.
                                    if ((title != null) && (body != null)) {
                                        val actionIntent = Intent()
                                        actionIntent.action = "SolbedexActionBasic"
                                        actionIntent.putExtra("SolbedexActionBasicContent", actionBasic)
                                        mCtx.sendBroadcast(actionIntent)
                                    }
                                } else {
                                    log("Silence time: YES (ignoring messages)")
                                }
                            }
                        }
                    }
                    result = true
                } else {
                    result = false
                }
            }, {

                result = false

            })

        } catch (e: Exception) {
            log("No internet connection!")
            result = false
        }

    }
    try {
        // Suspends until the launched coroutine finishes, so result is read only after the request
        // block has run.
        job.join()
    } finally {
        wakeLock.release()
    }
    return result
}

private fun SolbedexGeofenceService.confirmEvent(id: Long, etype: String) {

    // Fences are reloaded from storage on every call. A null list returns without doing anything,
    // and the loop stops at the first fence whose id matches.
    for (fence in SolbedexDataStorage(mCtx).getFences() ?: return) {
        if (fence.id == id) {
            // An event type outside these four sends no broadcast but still goes through
            // confirmEventType.
            when (etype) {

                "exit" -> {
                    fence.inside = false

                    val actionIntent = Intent()
                    actionIntent.action = "SolbedexEventExit"
                    actionIntent.putExtra("SolbedexLocationName", fence.name)
                    actionIntent.setPackage(mCtx.packageName)
                    mCtx.sendBroadcast(actionIntent)
                }

                "entry" -> {
                    fence.inside = true

                    val actionIntent = Intent()
                    actionIntent.action = "SolbedexEventEnter"
                    actionIntent.putExtra("SolbedexLocationName", fence.name)
                    actionIntent.setPackage(mCtx.packageName)
                    mCtx.sendBroadcast(actionIntent)
                }

                "dwell" -> {
                    fence.dwelled = false
                    fence.inside = true

                    val actionIntent = Intent()
                    actionIntent.action = "SolbedexEventDwell"
                    actionIntent.putExtra("SolbedexLocationName", fence.name)
                    actionIntent.setPackage(mCtx.packageName)
                    mCtx.sendBroadcast(actionIntent)
                }

                "crossing" -> {

                    val actionIntent = Intent()
                    actionIntent.action = "SolbedexEventCross"
                    actionIntent.putExtra("SolbedexLocationName", fence.name)
                    actionIntent.setPackage(mCtx.packageName)
                    mCtx.sendBroadcast(actionIntent)
                }

            }

            confirmEventType(fence, etype)
            break
        }
    }

}

private fun SolbedexGeofenceService.confirmEvent(id: Long, etype: String, proximity: String) {

    for (fence in SolbedexDataStorage(mCtx).getFences() ?: return) {
        // Only beacon fences are considered, and the cast relies on type "beacon" meaning the
        // object is a SolbedexFenceBeacon. A fence with the right id but a different proximity is
        // skipped, and the search continues.
        if (fence.id == id && fence.type == "beacon") {

            val beacon = fence as SolbedexFenceBeacon

            if (beacon.proximity == proximity) {

                when (etype) {

                    "exit" -> {
                        beacon.inside = false

                        val actionIntent = Intent()
                        actionIntent.action = "SolbedexEventExit"
                        // The proximity is appended in parentheses, so a fence "Lobby" at
                        // proximity "near" is reported as "Lobby(near)".
                        actionIntent.putExtra("SolbedexLocationName", fence.name + "(" + beacon.proximity + ")")
                        actionIntent.setPackage(mCtx.packageName)
                        mCtx.sendBroadcast(actionIntent)
                    }
                    "entry" -> {
                        beacon.inside = true

                        val actionIntent = Intent()
                        actionIntent.action = "SolbedexEventEnter"
                        actionIntent.putExtra("SolbedexLocationName", fence.name + "(" + beacon.proximity + ")")
                        actionIntent.setPackage(mCtx.packageName)
                        mCtx.sendBroadcast(actionIntent)
                    }

                    "dwell" -> {
                        beacon.dwelled = false
                        beacon.inside = true

                        val actionIntent = Intent()
                        actionIntent.action = "SolbedexEventDwell"
                        actionIntent.putExtra("SolbedexLocationName", fence.name + "(" + beacon.proximity + ")")
                        actionIntent.setPackage(mCtx.packageName)
                        mCtx.sendBroadcast(actionIntent)
                    }
                }

                confirmEventType(fence, etype)
                break
            }
        }
    }
}

private fun SolbedexGeofenceService.confirmEventType(fence: SolbedexFence, etype: String) {

    // Deactivates every event of the fence whose type equals etype, not just the first one.
    for (fenceEvent in fence.events) {
        if (fenceEvent.type == etype) {
            fenceEvent.isActive = false
        }
    }
}
