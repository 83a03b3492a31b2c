/*
 * Checks the device's position against a set of fences without a network connection, then reports
 * the result. getCurrentEvents measures the distance to each fence and picks a branch by fence
 * type. Point and polygon fences use FenceHelper and the stored active fences. Line fences are
 * tested for a crossing, and any other type is treated as a beacon fence and matched against the
 * stored beacons. The result is an OfflineData holding the events, the inside flags and the
 * nearest border distance. notifyNearest takes that result, stores the distance, the inside flag
 * and a scanning interval, then broadcasts them.
 */
package com.solbedex.offline_mode

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.data_source.preference_storages.OfflineModeStorage
import com.solbedex.core.sendLog
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.EventData
import com.vividsolutions.jts.geom.Geometry
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class OfflineModeManager(val context: Context) {
    /**
     * Read once at construction, from the current location or else the initial one. The !! throws
     * if storage has neither. Only its accuracy is used, when a point or polygon event is
     * computed.
     */
    val curLocation: Location
    /**
     * A snapshot taken at construction. When storage has no beacons it is empty, so no beacon
     * fence can match.
     */
    val beacons: Array<SolbedexBeacon>
    private val devMode by lazy { SolbedexSettingsManager.getInstance(context)!!.devMode }
    companion object {
        const val TAG = "Offline mode"
        /**
         * Beacon fences closer than this raise insideBeaconScan and can trigger enter and dwell
         * events.
         */
        const val BEACON_SCAN_RADIUS = 150
        const val EXIT_EVENT_DISTANCE = 100
    }

    init {
        curLocation = SolbedexDataStorage(context).currentLocation
            ?: SolbedexDataStorage(context).initLocation!!
        beacons = SolbedexDataStorage(context).getBeacons() ?: emptyArray()
    }

    /**
     * Fences to add to and remove from the active set are only collected inside the loop and
     * written after it. So hasActiveFence answers from the state as it was before this call.
     * currentBeaconFence is different: it is written during the loop, so later beacon fences see
     * changes made by earlier ones.
     */
    fun getCurrentEvents(location_point: Geometry, fences: Array<SolbedexFence>): OfflineData {
        val res = OfflineData()
        val storage = OfflineModeStorage(context)
        if (devMode) Log.d(TAG, "Current fence before - ${storage.currentFence}")
        val addFences = arrayListOf<Long>()
        val removeFences = arrayListOf<Long>()
        fences.forEach { fence ->
            val fenceHelper = FenceHelper(fence, devMode)
            if (devMode) Log.d(TAG, "Fence - $fence")
            if (devMode) Log.d(TAG, "    States:")
            // Signed distance to the fence. For point fences the radius is taken off below, so a
            // negative value means inside.
            var distance = GeoMath.calculateDistance(fence.location, location_point)
            if (devMode) Log.d(TAG, "        Distance - $distance")
            fenceHelper.printEvents()
            when {
                // Types are lowercased before comparing, so mixed-case type names still match. A
                // null type throws.
                fence.type!!.lowercase(Locale.getDefault()) == FenceTypes.POINT.typeName
                        || fence.type!!.lowercase(Locale.getDefault()) == FenceTypes.POLYGON.typeName -> {
                    if (devMode) Log.d(TAG, "        Entered - ${storage.hasActiveFence(fence.id)}")
                    fence.inside = storage.hasActiveFence(fence.id)
                    if (fence.type!!.lowercase(Locale.getDefault()) == FenceTypes.POINT.typeName) {
                        // For example, 30 from the centre with radius 50 gives -20, which is
                        // inside by 20.
                        distance -= fence.radius!!.toDouble()
                    }
                    // The helper picks an event from the signed distance and the location
                    // accuracy. Null means no event this round.
                    fenceHelper.getEventPointPolygon(
                        distance, curLocation.accuracy
                    )?.also { eventRes ->
                        when (eventRes.eventType) {
                            EventTypes.ENTER.eventName -> {
                                // An enter is reported only for a fence not already active, so an
                                // enter result that keeps repeating does not duplicate events.
                                if (!storage.hasActiveFence(fence.id)) {
                                    res.events.add(OfflineEvent(eventRes, fence))
                                    addFences.add(fence.id)
                                    Log.d("EventSolbedex", "Enter to Solbedex Fence ${fence.name}")
                                }
                            }
                            EventTypes.EXIT.eventName, EventTypes.DWELL.eventName -> {
                                // Exit and dwell are reported only while a current fence is set,
                                // with -1 meaning none. Each one also queues the fence for
                                // removal.
                                if (storage.currentFence != -1L) {
                                    res.events.add(OfflineEvent(eventRes, fence))
                                    removeFences.add(fence.id)
                                    Log.d("EventSolbedex", "Exit from Solbedex Fence ${fence.name}")
                                }
                            }
                        }
                    }
                    if (distance < 0) {
                        res.insideFence = true
                        // Activity recognition is requested only when the stored state says inside
                        // and the fence has no active dwell events.
                        if (fence.inside && !fence.hasActiveDwellEvents()) {
                            res.activityRecognitionUse = true
                        }
                    }
                    // Beyond 100 the current fence is dropped from the active set even if no exit
                    // event was produced.
                    if (distance > EXIT_EVENT_DISTANCE && storage.currentFence == fence.id) {
                        removeFences.add(fence.id)
                    }
                    // The nearest border is compared by magnitude, so being 20 inside counts the
                    // same as being 20 outside.
                    distance = abs(distance)
                }
                fence.type!!.lowercase(Locale.getDefault()) == FenceTypes.LINE.typeName -> {
                    // If several lines are crossed in one call, the id of the last one is kept.
                    if (fenceHelper.isCrossedLine(context, distance)) {
                        res.lineCrossedId = fence.id
                    }
                }
                else -> {
                    // Any type other than point, polygon or line must be a SolbedexFenceBeacon, or
                    // the cast throws.
                    fence as SolbedexFenceBeacon
                    if (devMode) Log.d(TAG, "        Entered - ${fence.id == storage.currentBeaconFence}")
                    if (devMode) Log.d(TAG, "        Proximity: ${fence.proximity}")
                    if (distance < BEACON_SCAN_RADIUS && !res.insideBeaconScan) {
                        res.insideBeaconScan = true
                    }
                    // Beacons are matched on major, and on minor as a Float against the beacon's
                    // minor.
                    val foundBeacon = beacons?.find { beacon ->
                        fence.major == beacon?.major && fence.getMinor() == beacon?.minor?.toFloat()
                    }
                    // More than 100 m away the current beacon fence counts as left, so the exit
                    // branch below sends its exit event unless the beacon is still found.
                    if (distance > EXIT_EVENT_DISTANCE && fence.id == storage.currentBeaconFence) {
                        fence.inside = false
                    }
                    when {
                        // A beacon counts only if it is found, is at least as close as the fence's
                        // proximity, and its fence is within the scan radius.
                        foundBeacon != null
                                && GeoMath.proximityLessOrEquals(foundBeacon.proximity, fence.proximity)
                                && distance < BEACON_SCAN_RADIUS -> {
                            // This is true only when this fence is already the current beacon
                            // fence, so an enter fires once and then stops.
                            fence.inside = storage.currentBeaconFence == fence.id
                            if (!fence.inside) {
                                res.events.add(
                                    OfflineEvent(
                                        getEventFromFence(EventTypes.ENTER.eventName, fence),
                                        fence
                                    )
                                )
                                if (devMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Entered ${fence.name}(${fence.proximity}) ======"
                                )
                            }
                            // A dwell event is added on every call while the fence's dwelled flag
                            // is set.
                            if (fence.dwelled) {
                                res.events.add(
                                    OfflineEvent(
                                        getEventFromFence(EventTypes.DWELL.eventName, fence),
                                        fence
                                    )
                                )
                                if (devMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Dwelled ${fence.name}(${fence.proximity}) ======"
                                )
                            }
                            res.insideFence = true
                            fence.inside = true
                            // Later beacon fences in the same loop see this as the current beacon
                            // fence.
                            storage.currentBeaconFence = fence.id
                        }
                        // Since && binds tighter than ||, this branch is taken in two cases. One
                        // is when the fence is inside while the stored beacon fence is 0. The
                        // other is when the fence is not inside but is still the stored beacon
                        // fence. Either way the stored value is reset to -1.
                        fence.inside && storage.currentBeaconFence == 0L || !fence.inside && storage.currentBeaconFence == fence.id -> {
                            res.events.add(
                                OfflineEvent(
                                    getEventFromFence(EventTypes.EXIT.eventName, fence),
                                    fence
                                )
                            )
                            if (devMode) Log.d(
                                TAG,
                                "====== Triggered event: Exited ${fence.name}(${fence.proximity}) ======"
                            )
                            storage.currentBeaconFence = -1L
                            fence.inside = false
                        }
                    }
                }
            }
            // Point and polygon fences arrive here as absolute values. Line and beacon fences
            // arrive with their raw distance.
            if (distance < res.nearestBorder) {
                res.nearestBorder = distance
            }
        }
        if (devMode) Log.d(TAG, "added - $addFences removed - $removeFences")
        // Additions are applied before removals.
        storage.addFences(addFences)
        storage.removeActiveFences(removeFences)
        if (devMode) Log.d(TAG, "Current fence after - ${storage.currentFence}")
        return res
    }

    /**
     * When the fence has no event under this name, an EventData is built from the name with 100 as
     * its first argument.
     */
    private fun getEventFromFence(eventName: String, fence: SolbedexFenceBeacon): EventData {
        return (fence.getEvent(eventName) ?: EventData(
            100,
            eventName,
            null,
            null
        ))
    }

    fun notifyNearest(resOffline: OfflineData) {
        // Values of half Double.MAX_VALUE or more are reported as "N/A". Otherwise the distance is
        // rounded, so 42.6 gives "43".
        val distance =
            if (resOffline.nearestBorder < Double.MAX_VALUE / 2) resOffline.nearestBorder.roundToInt()
                .toString()
            else "N/A"
        SolbedexDataStorage(context).minDistance = distance
        SolbedexDataStorage(context).inside = resOffline.insideFence
        Log.d("Test", "notify nearest test")
        // The nearest border is truncated before the range test. For example, 180.7 becomes 180
        // and gives 10. A negative value or anything above 500 clears the active fences through
        // the use cases, if they exist, and gives -1.
        SolbedexDataStorage(context).scanningInterval =
            when {
                (0..100).contains(resOffline.nearestBorder.toInt()) -> 7L
                (101..250).contains(resOffline.nearestBorder.toInt()) -> 10L
                (250..500).contains(resOffline.nearestBorder.toInt()) -> 15L
                else -> {
                    SolbeDex.useCases?.fencesStorageUseCases
                        ?.clearActiveFences?.invoke()
                    -1L
                }
            }
        // The interval is read back from storage before it is logged.
        SolbedexDataStorage(context).scanningInterval.also { interval ->
            context.sendLog("new interval - $interval")
            Log.d("Test", "new interval - $interval")
        }
        val intent = Intent()
        intent.action = "SOLBEDEX_NEW_DISTANCE_NEW"
        intent.putExtra("distance", distance)
        intent.putExtra("inside", resOffline.insideFence)
        // Setting the package limits the broadcast to receivers inside this app.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
