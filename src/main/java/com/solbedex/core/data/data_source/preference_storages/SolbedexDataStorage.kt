/*
 * Persists tracking state in the shared preferences it inherits from AppStorage: scan settings,
 * locations, flags, an activity state and lists of fences, beacons and fence views. Locations are
 * turned into strings and back through GPSLocation, and a missing or empty string reads as null.
 * Each list is written as a Gson JsonArray string and read back by parsing it with org.json's
 * JSONArray, handing each element to the model class's from-JSON function. Private properties hold
 * that conversion, public get and set functions only delegate to them, and every read parses
 * storage again.
 */
package com.solbedex.core.data.data_source.preference_storages

import android.content.Context
import android.location.Location
import android.util.Log

import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import com.google.gson.JsonArray

import org.json.JSONArray

class SolbedexDataStorage(context: Context) : AppStorage(context) {
    companion object {
        private const val SCANNING_INTERVAL_KEY = "scanning_interval"
        private const val INIT_LOCATION = "init_location"
        private const val CURRENT_LOCATION = "current_location"
        private const val PREVIOUS_LOCATION = "previous_location"
        private const val MIN_DISTANCE = "min_distance"
        private const val IS_INSIDE = "is_inside"
        private const val IS_SCANNING = "is_scanning"
        private const val SOLBEDEX_FENCES = "solbedex_fences"
        private const val SOLBEDEX_BEACONS = "solbedex_beacons"
        private const val SOLBEDEX_FENCE_VIEWS = "solbedex_fence_views"
        private const val ACTIVITY_STATE = "activity_state"

        /**
         * These values are stored under ACTIVITY_STATE by setActionType.
         */
        const val STATE_IDLE = 1
        const val STATE_WALKING = 2
        const val STATE_MOVE = 3
    }

    /**
     * Returns -1 when unset. The setter uses commit, which writes synchronously on the calling
     * thread, while the other setters use apply.
     */
    var scanningInterval: Long
        get() = sharedPref.getLong(SCANNING_INTERVAL_KEY, -1)
        set(value) {
            sharedPref.edit().putLong(SCANNING_INTERVAL_KEY, value).commit()
        }

    var initLocation: Location?
        get() = getLocation(INIT_LOCATION)
        set(value) = saveLocation(value, INIT_LOCATION)


    var currentLocation: Location?
        get() = getLocation(CURRENT_LOCATION)
        set(value) = saveLocation(value, CURRENT_LOCATION)

    var previousLocation: Location?
        get() = getLocation(PREVIOUS_LOCATION)
        set(value) = saveLocation(value, PREVIOUS_LOCATION)

    /**
     * The distance is kept as a string, and "0" is returned when none has been stored.
     */
    var minDistance: String?
        get() = sharedPref.getString(MIN_DISTANCE, "0")
        set(value) {
            sharedPref.edit().putString(MIN_DISTANCE, value).apply()
        }

    var inside: Boolean
        get() = sharedPref.getBoolean(IS_INSIDE, false)
        set(value) {
            sharedPref.edit().putBoolean(IS_INSIDE, value).apply()
        }

    var scanning: Boolean
        get() = sharedPref.getBoolean(IS_SCANNING, false)
        set(value) {
            sharedPref.edit().putBoolean(IS_SCANNING, value).apply()
        }

    private var mBeacons: Array<SolbedexBeacon>?
        get() {
            val beaconsArray = mutableListOf<SolbedexBeacon>()
            // Every element must be a JSON object, because getJSONObject throws JSONException
            // otherwise. An empty stored list yields an empty array, not null.
            val beaconsJSONArray = JSONArray(sharedPref.getString(SOLBEDEX_BEACONS, "[]"))
            val size = beaconsJSONArray.length()
            (0 until size).forEach { i ->
                val beaconJSON = beaconsJSONArray.getJSONObject(i)
                beaconsArray.add(SolbedexBeacon.fromJSON(beaconJSON))
            }
            return beaconsArray.toTypedArray()
        }
        set(value) {
            val beaconsJSON = JsonArray()
            // A null value leaves the Gson array empty, so "[]" is stored and the list is cleared.
            value?.forEach { beaconsJSON.add(it.toJSON()) }
            Log.d("API", "fences json - $beaconsJSON")
            sharedPref.edit().putString(SOLBEDEX_BEACONS, beaconsJSON.toString()).apply()
        }

    private var mFences: Array<SolbedexFence>?
        get() {
            val fencesArray = mutableListOf<SolbedexFence>()
            val fencesStr = sharedPref.getString(SOLBEDEX_FENCES, "[]")
            Log.d("API", "fencesStr - $fencesStr")
            // Both a missing value and a stored "[]" skip parsing and give an empty array. Any
            // other string is parsed as is.
            if (fencesStr != "[]") {
                val fencesJSONArray = JSONArray(fencesStr)
                val size = fencesJSONArray.length()
                (0 until size).forEach { i ->
                    val fenceJSON = fencesJSONArray.getJSONObject(i)
                    fencesArray.add(SolbedexFence.fromJSONObject(fenceJSON))
                }
            }
            return fencesArray.toTypedArray()
        }
        set(value) {
            val fencesJSON = JsonArray()
            // For example, setFences(null) stores "[]", and getFences then returns an empty array.
            value?.forEach { fencesJSON.add(it.toJSONObject()) }
            Log.d("API", "fences json - $fencesJSON")
            sharedPref.edit().putString(SOLBEDEX_FENCES, fencesJSON.toString()).apply()
        }

    private var mFenceViews: Array<SolbedexFenceView>?
        get() {
            val fencesArray = mutableListOf<SolbedexFenceView>()
            val fencesJSONArray = JSONArray(sharedPref.getString(SOLBEDEX_FENCE_VIEWS, "[]"))
            val size = fencesJSONArray.length()
            (0 until size).forEach { i ->
                val fenceJSON = fencesJSONArray.getJSONObject(i)
                fencesArray.add(SolbedexFenceView.fromJSON(fenceJSON))
            }
            return fencesArray.toTypedArray()
        }
        set(value) {
            val fencesJSON = JsonArray()
            value?.forEach { fencesJSON.add(it.toJSON()) }
            Log.d("API", "fences json - $fencesJSON")
            sharedPref.edit().putString(SOLBEDEX_FENCE_VIEWS, fencesJSON.toString()).apply()
        }

    /**
     * Returns STATE_IDLE when no state has been stored.
     */
    fun getActionType() = sharedPref.getInt(ACTIVITY_STATE, STATE_IDLE)

    private fun getLocation(key: String): Location? {
        val locStr = sharedPref.getString(key, "")
        // The location is only parsed when the stored string is non-empty, so a key that was never
        // written reads as null.
        return if (!locStr.isNullOrEmpty()) {
            GPSLocation.createLocationFromString(locStr)
        } else null
    }

    private fun saveLocation(value: Location?, key: String) {
        // A null value writes nothing, so the previous location stays stored and none of these
        // properties can be cleared through its setter.
        if (value != null) {
            sharedPref.edit().putString(key, GPSLocation.createStringFromLocation(value)).apply()
        }
    }

    fun setActionType(value: Int) {
        sharedPref.edit().putInt(ACTIVITY_STATE, value).apply()
    }

    /**
     * Each call parses storage again, so two calls return separate array instances.
     */
    fun getFences() = mFences

    fun setFences(value: Array<SolbedexFence>?) {
        mFences = value
    }

    fun getBeacons() = mBeacons

    fun setBeacons(value: Array<SolbedexBeacon>?) {
        mBeacons = value
    }

    fun getFenceViews() = mFenceViews

    fun setFenceViews(value: Array<SolbedexFenceView>?) {
        mFenceViews = value
    }
}
