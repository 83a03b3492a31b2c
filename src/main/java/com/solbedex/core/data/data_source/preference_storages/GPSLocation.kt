package com.solbedex.core.data.data_source.preference_storages

import android.location.Location
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GPSLocation(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("velocity") val velocity: Float,
    @SerializedName("accuracy") val accuracy: Float,
    /** Fix time in epoch milliseconds; 0 for a location stored without it. */
    @SerializedName("time") val time: Long
) {
    /**
     * Only position, accuracy, speed and time are copied; altitude and bearing keep Location
     * defaults.
     */
    fun mapToLocation(): Location {
        return Location("").apply {
            this.latitude = this@GPSLocation.latitude
            this.longitude = this@GPSLocation.longitude
            this.accuracy = this@GPSLocation.accuracy
            this.speed = this@GPSLocation.velocity
            this.time = this@GPSLocation.time
        }
    }

    companion object {
        /**
         * Speed is stored as velocity; arguments follow the constructor order latitude, longitude,
         * velocity, accuracy, time.
         */
        fun createFromLocation(location: Location): GPSLocation {
            return GPSLocation(
                location.latitude, location.longitude,
                location.speed, location.accuracy, location.time
            )
        }

        fun createLocationFromString(locStr: String): Location {
            val locGPS = Gson().fromJson(locStr, GPSLocation::class.java)
            return locGPS.mapToLocation()
        }

        fun createStringFromLocation(location: Location): String {
            val locGPS = createFromLocation(location)
            return Gson().toJson(locGPS)
        }
    }
}
