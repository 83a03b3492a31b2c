/*
 * Describes one fence geometry as a center, a radius and an outline of Location points, and
 * converts it between Gson and org.json forms. toJSON keeps only the latitude and longitude of
 * each point, written as LatLon-shaped objects. fromJSON builds new Location objects from those
 * values, so other Location fields, such as altitude or time, are lost on a round trip.
 */
package com.solbedex.classes

import android.location.Location
import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class SolbedexGeometryItem(
    val id: Int,
    val centerPointX: Float = 0f,
    val centerPointY: Float = 0f,
    val fenceRadius: Float = 0f,
    val points: List<Location?>? = null,
) : Parcelable {

    fun toJSON(): JsonObject {
        val array = JsonArray()
        points?.forEach { location ->
            location?.let {
                val jsonObject = JsonObject()
                jsonObject.addProperty("latitude", it.latitude)
                jsonObject.addProperty("longitude", it.longitude)
                array.add(jsonObject)
            }
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("id", id)
        jsonObject.addProperty("centerPointX", centerPointX)
        jsonObject.addProperty("centerPointY", centerPointY)
        jsonObject.addProperty("fenceRadius", fenceRadius)
        jsonObject.add("points", array)

        return jsonObject
    }

    companion object {
        fun fromJSON(jsonObject: JSONObject): SolbedexGeometryItem {
            val array = jsonObject.getJSONArray("points")
            val list: MutableList<Location> = mutableListOf()
            val len = array.length()
            // Each entry must be an object with both numeric keys, or getJSONObject or getDouble
            // throws a JSONException.
            for (i in 0 until len) {
                val location = Location("")
                location.latitude = array.getJSONObject(i).getDouble("latitude")
                location.longitude = array.getJSONObject(i).getDouble("longitude")

                list.add(location)
            }

            return SolbedexGeometryItem(
                jsonObject.getInt("id"),
                jsonObject.getDouble("centerPointX").toFloat(),
                jsonObject.getDouble("centerPointY").toFloat(),
                jsonObject.getDouble("fenceRadius").toFloat(),
                list
            )
        }
    }
}
