/*
 * Holds a named fence with its radius and geometries, can be parcelled between Android components,
 * and converts to and from JSON. toJSON builds a Gson tree and hands each geometry to
 * SolbedexGeometryItem.toJSON. fromJSON reads an org.json object and hands each array entry to
 * SolbedexGeometryItem.fromJSON, so both classes must use the same key names.
 */
package com.solbedex.classes

import android.os.Parcelable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class SolbedexFenceView(
    val name: String?,
    val type: String?,
    val radius: Float,
    val geometries: List<SolbedexGeometryItem?>? = null,
) : Parcelable {

    fun toJSON(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("name", name)
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("radius", radius)
        val geometriesJsonArr = JsonArray()
        // A null geometries list is written as an empty array, and fromJSON reads that back as an
        // empty list, not null.
        geometries?.forEach { geometriesJsonArr.add(it?.toJSON()) }
        jsonObject.add("geometries", geometriesJsonArr)

        return jsonObject
    }

    companion object {
        fun fromJSON(jsonObject: JSONObject): SolbedexFenceView {
            val list: MutableList<SolbedexGeometryItem> = mutableListOf()
            val geometriesArray = jsonObject.getJSONArray("geometries")
            val len = geometriesArray.length()
            for (i in 0 until len) {
                val geometryObject: JSONObject = geometriesArray.getJSONObject(i)
                list.add(SolbedexGeometryItem.fromJSON(geometryObject))
            }

            // The radius is read as a double and narrowed back, so a float such as 2.5f comes back
            // unchanged.
            return SolbedexFenceView(
                jsonObject.getString("name"),
                jsonObject.getString("type"),
                jsonObject.getDouble("radius").toFloat(),
                list
            )
        }
    }
}
