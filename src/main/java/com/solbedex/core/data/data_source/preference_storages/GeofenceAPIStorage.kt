/*
 * Keeps the ids of triggered fences as a JSON array string under the triggered_fences preference
 * key. Each method reads that string, changes a parsed copy and writes it back with apply(), which
 * saves asynchronously. The last entry in the array is treated as the current fence. Methods that
 * go through a set can reorder the entries and so change which id is current.
 */
package com.solbedex.core.data.data_source.preference_storages

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.solbedex.offline_mode.removeItem
import com.solbedex.offline_mode.saveSet
import com.solbedex.offline_mode.toList
import com.solbedex.offline_mode.toSet
import org.json.JSONArray

class GeofenceAPIStorage(context: Context) : AppStorage(context) {
    companion object {
        const val CURRENT_FENCE = "current_fence"
        const val CURRENT_BEACON_FENCE = "current_beacon_fence"
        const val CURRENT_NOTIFICATION_ID = "current_notification_id"
    }

    fun getCurrentFence(): String {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        val fences = JSONArray(fencesStr)
        Log.d("Current", "fences - $fences")
        // An empty list yields "" rather than null.
        return if (fences.length() == 0)
            ""
        else
            fences.getString(fences.length() - 1)
    }

    // "" drops the last fence, " " clears all, anything else is added
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun setCurrentFence(value: String) {
        // JSONArray.remove needs API 19, hence the annotation. On an empty array the index -1 is
        // out of range, and Android's remove then returns null and changes nothing.
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        var fences = JSONArray(fencesStr)
        Log.d("Current", "fences before set - $fences")
        when (value) {
            "" -> {
                fences.remove(fences.length() - 1)
            }
            " " -> {
                fences = JSONArray()
            }
            else -> {
                // A stored id is kept once and moves to the end, so it is the current fence.
                fences = fences.removeItem(value).put(value)
            }
        }
        Log.d("Current", "fences after set - $fences")
        sharedPref.edit().putString("triggered_fences", fences.toString()).apply()
    }

    fun getAllCurrentFences(): List<String> {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        return JSONArray(fencesStr).toList()
    }

    fun clearActiveFences() {
        sharedPref.edit().putString("triggered_fences", "[]").apply()
    }

    fun removeActiveFence(id: String) {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        val fences = JSONArray(fencesStr)
        // Going through a set drops duplicate ids. The order afterwards depends on toSet and
        // saveSet, so the entry getCurrentFence returns may change.
        val set = fences.toSet<String>()
        set.remove(id)
        val res = JSONArray()
        res.saveSet(set)
        Log.d("Current", "fences after remove - $res")
        sharedPref.edit().putString("triggered_fences", res.toString()).apply()
    }

    fun hasActiveFence(id: String): Boolean {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        val fences = JSONArray(fencesStr)
        for (i in 0 until fences.length()) {
            // getString converts non-string entries, so a stored number 5 matches the id "5".
            if (fences.getString(i) == id)
                return true
        }
        return false
    }

    fun removeActiveFences(removeFences: List<String>) {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        val fences = JSONArray(fencesStr)
        val set = fences.toSet<String>()
        Log.d("Current", "$removeFences $set" + " fences before remove")
        // A HashSet has no fixed order, so after this rewrite the current entry is not set by
        // insertion order.
        val setRes = HashSet<String>()
        for (fence in set) {
            // Ids are matched by exact string equality, and ids in removeFences that are not
            // stored are ignored.
            if (!removeFences.contains(fence))
                setRes.add(fence)
        }
        Log.d("Current", "$setRes" + " fences after remove")
        val res = JSONArray()
        res.saveSet(setRes)
        Log.d("Current", "fences after remove - $res")
        sharedPref.edit().putString("triggered_fences", res.toString()).apply()
    }

    fun addFences(addFences: List<String>) {
        val fencesStr = sharedPref.getString("triggered_fences", "[]")
        val fences = JSONArray(fencesStr)
        val set = fences.toSet<String>()
        // Ids already present are not added twice.
        addFences.forEach { set.add(it) }
        val res = JSONArray()
        res.saveSet(set)
        Log.d("Current", "fences after add - $res")
        sharedPref.edit().putString("triggered_fences", res.toString()).apply()
    }
}
