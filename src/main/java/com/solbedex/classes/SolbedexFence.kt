/*
 * Tracks one geofence and the events attached to it: whether the device is inside, how many update
 * ticks it has stayed, and whether a dwell window has been reached. State comes in through
 * fromJSONObject, which parses the location as WKT text, and goes out through toJSONObject, which
 * writes the geometry's WKT back. Callers set inside and then call update once per tick. update
 * advances the fence's dwell counter first and then each event's dwell flag and cooldown, after
 * which hasActiveDwellEvents reports whether a dwell event may fire.
 */
package com.solbedex.classes

import com.solbedex.core.domain.model.service_classes.EventData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.WKTReader
import org.json.JSONObject

open class SolbedexFence(
        @SerializedName("id") val id: Long,
        @SerializedName("name") val name: String,
        @SerializedName("type") val type: String,
        @SerializedName("location") val location: Geometry?,
        @SerializedName("radius") val radius: Float,
        @SerializedName("time_zone_id") val time_zone_id: String?,
        @SerializedName("events") var events: List<SolbedexEvent>,
        @SerializedName("inside") var inside: Boolean,
        @SerializedName("dwelledSeconds") var dwelledSeconds: Int,
        @SerializedName("dwelled") var dwelled: Boolean = false)
{

    companion object
    {
        fun fromJSONObject(jsonObject: JSONObject): SolbedexFence
        {
            // read throws a ParseException if the location string is not valid WKT.
            val wktReader = WKTReader()
            val location = wktReader.read(jsonObject.getString("location"))

            val events: ArrayList<SolbedexEvent> = ArrayList<SolbedexEvent>()
            val eventArray = jsonObject.getJSONArray("events")
            val len = eventArray.length()


            for (i in 0 until len)
            {
                val eventObject = eventArray.getJSONObject(i)
                events.add(SolbedexEvent.fromJSONObject(eventObject))
            }

            // Each getter throws a JSONException on a missing key, and the radius is read as a
            // double and narrowed to Float.
            return SolbedexFence(
                    jsonObject.getLong("id"),
                    jsonObject.getString("name"),
                    jsonObject.getString("type"),
                    location,
                    jsonObject.getDouble("radius").toFloat(),
                    jsonObject.getString("time_zone_id"),
                    events,
                    jsonObject.getBoolean("inside"),
                    jsonObject.getInt("dwelledSeconds"),
                    jsonObject.getBoolean("dwelled")
            )
        }
    }


    fun toJSONObject(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", id)
        jsonObject.addProperty("name", name)
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("location", location.toString())
        jsonObject.addProperty("radius", radius)
        jsonObject.addProperty("time_zone_id", time_zone_id)

        val eventsArray = JsonArray()
        for(event in events)
        {
            eventsArray.add(event.toJSONObject())
        }
        jsonObject.add("events", eventsArray)

        jsonObject.addProperty("inside", inside)
        jsonObject.addProperty("dwelledSeconds", dwelledSeconds)
        jsonObject.addProperty("dwelled", dwelled)

        return jsonObject
    }


    /**
     * Only events whose type is exactly "dwell" count, and an empty event list gives false.
     */
    fun hasActiveDwellEvents(): Boolean {
        for (event in events) {
            if (event.type.equals("dwell")) {
                if (event.isActive) {
                    return true
                }
            }
        }

        return false
    }

    // Advances the per-second dwell counter and the cooldown of each event
    fun update() {
        // Leaving resets the counter and the fence-level dwelled flag, and this reset only runs
        // while dwelledSeconds is still non-zero.
        if (inside) {
            dwelledSeconds++
        } else {
            if (dwelledSeconds != 0) {
                dwelledSeconds = 0
                dwelled = false
            }
        }

        for (event in events) {
            if (event.type.equals("dwell")) {
                if (inside) {
                    if (!event.isDwelled) {
                        // Example: with dwellWindow 3, the third update inside brings
                        // dwelledSeconds to 3 and marks both the event and the fence as dwelled.
                        // isDwelled then stays true until the fence is left.
                        if (dwelledSeconds >= event.dwellWindow) {
                            event.isDwelled = true
                            dwelled = true
                        }
                    }
                } else {
                    event.isDwelled = false
                }
            }

            // Example: with cooldownPeriod 2, cooldownCurrent 0 counts to 1 and then 2, and the
            // next update activates the event, which sets cooldownCurrent to -1. Later updates
            // fall to the else branch, where setting true again changes nothing.
            if (event.cooldownCurrent >= 0 && event.cooldownCurrent < event.cooldownPeriod) {
                event.cooldownCurrent++
            } else {
                event.isActive = true
            }
        }
    }

    /**
     * Builds the payload from the given type alone, with a fixed id and body, and reads none of
     * this fence's state.
     */
    fun getEvent(type: String): EventData? {
        return EventData(1001, type, "0.1", hashMapOf("gm:msg:title" to type, "gm:msg:body" to "body", "gm:msg:image_url" to ""))
    }


    private fun convertToEventData(event: SolbedexEvent): EventData {
        val expectedData = HashMap<String, String>()
        expectedData["gm:msg:title"] = event.type
        expectedData["gm:msg:body"] = "body"
        expectedData["gm:msg:image_url"] = ""

        return EventData(event.id, event.type, "0.1", expectedData)
    }

    override fun toString(): String {
        return "SolbedexFence(id=$id, name='$name', type='$type', location=$location, radius=$radius, time_zone_id=$time_zone_id, events=$events, inside=$inside, dwelledSeconds=$dwelledSeconds, dwelled=$dwelled)"
    }
}
