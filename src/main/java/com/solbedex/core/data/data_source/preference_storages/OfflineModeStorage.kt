/*
 * Keeps offline-mode state in the shared preferences it inherits from AppStorage: the raw fence
 * JSON, a list of active fence ids, the current beacon fence and a notification id. fences and
 * fenceViews are not cached, and each read maps jsonFences again through FenceHelper. The active
 * ids live as one JSON array string under the key "current". Every method that touches that list
 * reads the string, builds a new array and writes the whole array back with apply, so a later call
 * sees the earlier call's change in memory.
 */
package com.solbedex.core.data.data_source.preference_storages

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.offline_mode.FenceHelper
import com.solbedex.offline_mode.saveSet

import org.json.JSONArray

class OfflineModeStorage(context: Context) : AppStorage(context) {
    companion object {
        const val CURRENT_FENCE = "current_fence"
        const val CURRENT_BEACON_FENCE = "current_beacon_fence"
        const val CURRENT_NOTIFICATION_ID = "current_notification_id"
    }

    /**
     * Each read maps the stored jsonFences string afresh, so later writes to jsonFences show up on
     * the next read.
     */
    var fenceViews: ArrayList<SolbedexFenceView>? = null
        get() = FenceHelper.mapToFenceViews(jsonFences)

    var fences: Array<SolbedexFence>? = null
        get() = FenceHelper.mapToFences(jsonFences)

    /**
     * When nothing is stored this returns an empty string, and that empty string goes to
     * FenceHelper as is.
     */
    var jsonFences: String?
        get() = sharedPref.getString("json_fences", "")
        set(value) {
            sharedPref.edit().putString("json_fences", value).apply()
        }

    var currentFence: Long
        get() {
            // The last element of the array is the current fence, and an empty array gives -1.
            val fencesArray = JSONArray(sharedPref.getString("current", "[]"))
            Log.d("Current", "fences - $fencesArray")
            if (fencesArray.length() == 0) return -1L
            return fencesArray.getLong(fencesArray.length() - 1)
        }
        // -1 drops the last active fence, -10 clears all, any other value is added
        @RequiresApi(Build.VERSION_CODES.KITKAT)
        set(value) {
            // Worked example: with [5, 8] stored, setting 5 gives [8, 5], then setting -1 gives
            // [8], and setting -10 gives [].
            var fencesArray = JSONArray(sharedPref.getString("current", "[]"))
            Log.d("Current", "fences before set - $fencesArray")
            if (value == -1L) {
                fencesArray.remove(fencesArray.length() - 1)
            } else if (value == -10L) {
                fencesArray = JSONArray()
            } else {
                // An id that is already stored is kept once and moves to the end, so it is the
                // current fence.
                fencesArray = JSONArray((0 until fencesArray.length()).map { fencesArray.getLong(it) }
                    .filter { it != value } + value)
            }
            Log.d("Current", "fences after set - $fencesArray")
            sharedPref.edit().putString("current", fencesArray.toString()).apply()
        }

    fun removeActiveFence(id: Long) {
        // The list passes through a HashSet, so duplicates collapse and the stored order no longer
        // follows the earlier array. That can change which id the currentFence getter reports as
        // last.
        var fencesArray = JSONArray(sharedPref.getString("current", "[]"))
        val set = fencesArray.toLongSet()
        set.remove(id)
        fencesArray = JSONArray().apply { saveSet(set) }
        Log.d("Current", "fences after remove - $fencesArray")
        sharedPref.edit().putString("current", fencesArray.toString()).apply()
    }

    fun hasActiveFence(id: Long): Boolean {
        val fencesArray = JSONArray(sharedPref.getString("current", "[]"))
        // count is the last index. For an empty array it is -1, the range 0..-1 is empty and the
        // method returns false.
        val count = fencesArray.length().dec()
        (0..count).forEach { i ->
            if (fencesArray.getLong(i) == id) return true
        }
        return false
    }

    /**
     * Any stored id that appears in removeFences is dropped. Ids in removeFences that are not
     * stored are ignored. For example, stored [3, 4, 7] with removeFences [4, 9] leaves {3, 7}.
     */
    fun removeActiveFences(removeFences: List<Long>) {
        var fencesArray = JSONArray(sharedPref.getString("current", "[]"))
        val set = fencesArray.toLongSet()
        Log.d("Current", "$removeFences $set fences before remove")
        val setRes = hashSetOf<Long>()
        set.forEach {
            if (!removeFences.contains(it)) {
                setRes.add(it)
            }
        }
        Log.d("Current", "$setRes fences after remove")
        fencesArray = JSONArray().apply { saveSet(setRes) }
        Log.d("Current", "fences after remove - $fencesArray")
        sharedPref.edit().putString("current", fencesArray.toString()).apply()
    }

    /**
     * Works as a set union: an id that is already stored is not added a second time.
     */
    fun addFences(addFences: List<Long>) {
        var fencesArray = JSONArray(sharedPref.getString("current", "[]"))
        val set = fencesArray.toLongSet()
        addFences.forEach {
            set.add(it)
        }
        fencesArray = JSONArray().apply { saveSet(set) }
        Log.d("Current", "fences after add - $fencesArray")
        sharedPref.edit().putString("current", fencesArray.toString()).apply()
    }

    /**
     * Returns -1 while no beacon fence has been stored.
     */
    var currentBeaconFence: Long
        get() = sharedPref.getLong(CURRENT_BEACON_FENCE, -1L)
        set(value) {
            sharedPref.edit().putLong(CURRENT_BEACON_FENCE, value).apply()
        }

    var notificationId: Int
        get() {
            // 111 acts as the "nothing stored" marker, so a stored id that equals 111 is replaced
            // on the next read.
            val id = sharedPref.getInt(CURRENT_NOTIFICATION_ID, 111)
            val newId = System.currentTimeMillis().toInt()
            // The first read stores a time-based id and returns it. Later reads return the
            // stored id. toInt keeps only the low 32 bits of the millisecond time, so the stored
            // id can be negative.
            if (id == 111) {
                sharedPref.edit()
                        .putInt(CURRENT_NOTIFICATION_ID, newId)
                        .apply()
                return newId
            }
            return id
        }
        set(value) {
            // Writing 111 here makes the next read generate and store a new time-based id.
            sharedPref.edit().putInt(CURRENT_NOTIFICATION_ID, value).apply()
        }

    /**
     * org.json hands small numbers back as Integer, so each id is read as a Long here; a plain
     * toSet<Long> would hold Integers that never equal a Long id.
     */
    private fun JSONArray.toLongSet(): HashSet<Long> = (0 until length()).mapTo(HashSet()) { getLong(it) }
}
