/*
 * Holds one beacon sighting (identifier, major and minor numbers, proximity, transmit power and
 * signal strength) and converts it to and from JSON. The keys match the property names, so toJSON
 * output can be read back by fromJSON.
 */
package com.solbedex.classes

import com.google.gson.JsonObject
import org.json.JSONObject

data class SolbedexBeacon(val uUID : String, val major : Int, val minor : Int, val proximity : String, val txPower : Int, val rSSI : Int)
{

    companion object
    {
        // Each getter throws a JSONException if its key is missing or holds the wrong type, since
        // no defaults are applied.
        fun fromJSON(jsonObject: JSONObject): SolbedexBeacon
        {
            return SolbedexBeacon(
                    jsonObject.getString("uUID"),
                    jsonObject.getInt("major"),
                    jsonObject.getInt("minor"),
                    jsonObject.getString("proximity"),
                    jsonObject.getInt("txPower"),
                    jsonObject.getInt("rSSI")
            )
        }
    }

    fun toJSON() : JsonObject
    {
        val jsonObject = JsonObject()
        jsonObject.addProperty("uUID", uUID)
        jsonObject.addProperty("major", major)
        jsonObject.addProperty("minor", minor)
        jsonObject.addProperty("proximity", proximity)
        jsonObject.addProperty("txPower", txPower)
        jsonObject.addProperty("rSSI", rSSI)
        return jsonObject
    }
}
