/*
 * Models one fence event with its dwell window, cooldown counter and activation flag, and converts
 * it to and from JSON. SolbedexFence.update drives it once per tick: it counts cooldownCurrent up
 * and then sets isActive, whose setter in turn rewrites cooldownCurrent. isActive is not written
 * by toJSONObject, so an event read back from JSON starts inactive.
 */
package com.solbedex.classes

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class SolbedexEvent(
        @SerializedName("id") val id: Long, //id
        @SerializedName("type") val type: String, //action
        @SerializedName("dwellWindow") val dwellWindow: Int, //seconds
        @SerializedName("cooldownPeriod") val cooldownPeriod: Int, // delay before send message
        @SerializedName("cooldownCurrent") var cooldownCurrent: Int, // if < cooldownPeriod don't send messages / status before mesage sending
        @SerializedName("isDwelled") var isDwelled: Boolean
) {

    companion object{
        fun fromJSONObject(jsonObject: JSONObject): SolbedexEvent
        {
            return SolbedexEvent(
                    jsonObject.getLong("id"),
                    jsonObject.getString("type"),
                    jsonObject.getInt("dwellWindow"),
                    jsonObject.getInt("cooldownPeriod"),
                    jsonObject.getInt("cooldownCurrent"),
                    jsonObject.getBoolean("isDwelled")
            )
        }
    }

    fun toJSONObject(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", id)
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("dwellWindow", dwellWindow)
        jsonObject.addProperty("cooldownPeriod", cooldownPeriod)
        jsonObject.addProperty("cooldownCurrent", cooldownCurrent)
        jsonObject.addProperty("isDwelled", isDwelled)

        return jsonObject
    }

    /**
     * Deactivating only takes effect when cooldownPeriod is above zero. It then resets
     * cooldownCurrent to 0 so the countdown starts over, while with a period of 0 the event stays
     * active. Setting the value it already has changes nothing.
     */
    var isActive = false
        set(value) {
            // Activating sets cooldownCurrent to -1, so SolbedexFence.update stops counting and
            // leaves the event active.
            if (value && !field) {
                cooldownCurrent = -1
                field = true
            } else if (!value && field) {
                if (cooldownPeriod > 0) {
                    cooldownCurrent = 0
                    field = false
                }
            }
        }
}
