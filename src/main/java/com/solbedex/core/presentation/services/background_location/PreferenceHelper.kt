/*
 * Keeps two GPSLocation slots, last_gps and best_gps, as Gson JSON strings in the private
 * "tempo-app" preferences, where an empty string means no value.
 */
package com.solbedex.core.presentation.services.background_location

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class PreferenceHelper(val context: Context) {

    private val gson = Gson()
    val sharedPref: SharedPreferences = context.getSharedPreferences("tempo-app", Context.MODE_PRIVATE)

    fun getLastGPS(): GPSLocation? {
        val lastStr = sharedPref.getString("last_gps", "")
        // A key that was never written and one that was cleared both read as "", and both return
        // null.
        return if (lastStr == "") null else gson.fromJson(lastStr, GPSLocation::class.java)
    }

    fun saveLastGPS(gps: GPSLocation) {
        val str = gson.toJson(gps, GPSLocation::class.java)
        // apply writes to disk in the background, but later reads from these preferences see the
        // new value straight away.
        sharedPref.edit().putString("last_gps", str).apply()
    }

    fun getBestGPS(): GPSLocation? {
        val bestStr = sharedPref.getString("best_gps", "")
        return if (bestStr == "") null else gson.fromJson(bestStr, GPSLocation::class.java)
    }

    fun saveBestGPS(gps: GPSLocation) {
        val str = gson.toJson(gps, GPSLocation::class.java)
        sharedPref.edit().putString("best_gps", str).apply()
    }

    fun clearBestGPS() {
        // Clearing stores "" rather than removing the key, and getBestGPS reads that as no fix.
        sharedPref.edit().putString("best_gps", "").apply()
    }
}
