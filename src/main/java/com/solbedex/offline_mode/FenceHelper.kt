/*
 * Wraps one SolbedexFence and turns distances to it into enter, dwell or exit events, writing the
 * fence's inside flag so that entering and leaving are each reported once per crossing. The
 * companion object parses a JSON layout of layers and features in two ways: into fences that carry
 * a JTS polygon and two generated events, or into fence views that carry per-ring Location lists
 * with a centroid and a radius estimate. isCrossedLine builds a segment from the stored previous
 * and current locations and asks GeoMath whether it crosses the fence's location geometry. The
 * dev-mode flag gates the instance logging, while the parsers always log under the "API" tag.
 */
package com.solbedex.offline_mode

import android.content.Context
import android.location.Location
import android.util.Log
import com.solbedex.classes.SolbedexEvent
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.classes.SolbedexGeometryItem
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.domain.model.service_classes.EventData
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.geom.Point
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader
import org.json.JSONObject
import java.util.Locale

/**
 * The state lives in the wrapped fence rather than here, so a change to fence.inside is seen by
 * anything else that holds the same fence object.
 */
class FenceHelper(val fence: SolbedexFence, val mDevMode: Boolean) {

    /**
     * Created on first use and reused by isCrossedLine; the companion methods cannot reach it and
     * create their own readers.
     */
    private val wkt: WKTReader by lazy { WKTReader() }

    /**
     * Checks the whole list without stopping early; an empty event list gives false.
     */
    fun hasActiveEvents(): Boolean {
        var res = false
        for (event in fence.events) {
            if (event.isActive) {
                res = true
            }
        }
        return res
    }

    fun printEvents() {
        if (!mDevMode) return
        for (event in fence.events) {
            Log.d(
                "Offline mode",
                "        Event - id(${event.id}) type(${event.type}) active(${event.isActive})"
            )
        }
    }

    /**
     * Returns the event triggered by the given distance to the fence, or null.
     * */
    fun getEventPointPolygon(distance: Double, accuracy: Float): EventData? {
        if (mDevMode)
            Log.d("Offline mode", "Distance to ${fence.name} zone = $distance")

        // A distance of zero or less counts as inside. The first such call while inside is false
        // sets the flag and returns the enter event, so distance -5 followed by -3 gives ENTER and
        // then null. While already inside, the dwell event comes back on every call for as long as
        // fence.dwelled is true, because nothing here clears that flag.
        if (distance <= 0) {
            when {
                !fence.inside -> {
                    if (mDevMode)
                        Log.d("Offline mode", "====== Triggered event: Entered ${fence.name} ======")
                    fence.inside = true
                    return fence.getEvent(EventTypes.ENTER.eventName)
                }
                fence.dwelled -> {
                    if (mDevMode)
                        Log.d("Offline mode", "====== Triggered event: Dwelled ${fence.name} ======")
                    return fence.getEvent(EventTypes.DWELL.eventName)
                }
            }
        } else if (fence.inside && distance - accuracy > 0) {
            if (mDevMode)
                Log.d("Offline mode", "====== Triggered event: Exited ${fence.name} ======")
            fence.inside = false
            return fence.getEvent(EventTypes.EXIT.eventName)
        }
        return null
    }

    fun hasExitEvents(fenceDistance: Double): Boolean {
        var res = false
        for (event in fence.events) {
            if (event.type == EventTypes.EXIT.eventName) {
                // The test does not depend on the event, so the result is true only when the fence
                // has an exit event and fenceDistance minus radius is at most zero, as with
                // distance 80 and radius 100.
                if ((0.0f) >= fenceDistance - fence.radius) {
                    res = true;
                }
            }
        }
        return res
    }

    companion object {
        /**
         * Null or blank input gives null, and malformed JSON, or a layer value that is not an
         * object, makes org.json throw. Each top-level key is taken as a layer, layers without
         * "features" are skipped, and each feature becomes a fence named by properties.fence_id,
         * with its geometry type and fixed values for the remaining constructor arguments.
         */
        fun mapToFences(jsonStr: String?): Array<SolbedexFence>? {
            if (jsonStr.isNullOrBlank()) {
                return null
            }
            val res = ArrayList<SolbedexFence>()
            // The counter runs across all layers, so fence ids stay unique within one call and
            // start at 1.
            var fenceId = 1L

            val jsonObj = JSONObject(jsonStr)
            val layerKeys = jsonObj.keys()
            while (layerKeys.hasNext()) {
                val keyLayer = layerKeys.next()
                val layerData = jsonObj.getJSONObject(keyLayer)
                Log.d("API", "key - $keyLayer data - $layerData")
                if (layerData.has("features")) {
                    val features = layerData.getJSONArray("features")
                    for (i in 0 until features.length()) {
                        val feature = features.getJSONObject(i)
                        val id = feature.getJSONObject("properties").getString("fence_id")
                        val type = feature.getJSONObject("geometry").getString("type")
                        val geometry = feature.getJSONObject("geometry")
                        // createEvents gets the index within the current layer, so event ids start
                        // again in each layer, even though fence ids keep counting.
                        res.add(
                            SolbedexFence(
                                fenceId,
                                id,
                                type,
                                convertToGeometry(geometry),
                                0f,
                                "",
                                createEvents(i),
                                false,
                                0
                            )
                        )
                        fenceId++
                    }
                }
            }
            Log.d("API", "data - $jsonObj")
            Log.d("API", "result - $res")

            return res.toTypedArray()
        }

        /**
         * Event ids are index * 10 + 1 for enter and + 2 for exit, so index 2 gives 21 and 22;
         * both events use the same numbers and end with true.
         */
        private fun createEvents(featureIndex: Int): MutableList<SolbedexEvent> {
            return mutableListOf(
                SolbedexEvent(featureIndex * 10L + 1, EventTypes.ENTER.eventName, 20, 20, 0, true),
                SolbedexEvent(featureIndex * 10L + 2, EventTypes.EXIT.eventName, 20, 20, 0, true)
            )
        }

        /**
         * Only the first ring of "coordinates" is read, and each pair is written as WKT "x y" in
         * the order it is stored. For example, [[a,b],[c,d],[a,b]] becomes "POLYGON ((a b, c d, a
         * b))". A ParseException from the reader is not caught and leaves mapToFences.
         */
        private fun convertToGeometry(geometry: JSONObject): Geometry {
            val strPoints = StringBuilder()
            val coordinatesArray = geometry.getJSONArray("coordinates").getJSONArray(0)
            for (i in 0 until coordinatesArray.length()) {
                val point = coordinatesArray.getJSONArray(i)
                strPoints.append("${point.get(0)} ${point.get(1)}")
                if (i != coordinatesArray.length() - 1) {
                    strPoints.append(", ")
                }
            }
            Log.d("API", "coordinates - ${geometry.getString("type").uppercase(Locale.getDefault())} ((${strPoints}))")
            val reader = WKTReader()
            // The reader requires the ring to be closed, which only holds when the JSON itself
            // repeats the first pair at the end.
            var res =
                reader.read("${geometry.getString("type").uppercase(Locale.getDefault())} ((${strPoints}))")
            Log.d("API", "result - $res")
            return res
        }

        //multipolygon case
        fun mapToFenceViews(jsonStr: String?): ArrayList<SolbedexFenceView>? {
            // Walks layers and features the same way as mapToFences but gives no ids or events,
            // only one view per feature holding its geometry items.
            if (jsonStr.isNullOrBlank()) {
                return null
            }
            val res = ArrayList<SolbedexFenceView>()

            val jsonObj = JSONObject(jsonStr)
            val layerKeys = jsonObj.keys()
            while (layerKeys.hasNext()) {
                val keyLayer = layerKeys.next()
                val layerData = jsonObj.getJSONObject(keyLayer)
                Log.d("API", "key - $keyLayer data - $layerData")
                if (layerData.has("features")) {
                    val features = layerData.getJSONArray("features")
                    for (i in 0 until features.length()) {
                        val feature = features.getJSONObject(i)
                        val id = feature.getJSONObject("properties").getString("fence_id")
                        val type = feature.getJSONObject("geometry").getString("type")
                        val geometry = feature.getJSONObject("geometry")
                        res.add(
                            SolbedexFenceView(
                                id,
                                type,
                                0f,
                                convertToLocations(geometry)
                            )
                        )
                    }
                }
            }
            Log.d("API", "result views - $res")
            return res
        }

        private fun convertToLocations(geometry: JSONObject): List<SolbedexGeometryItem> {
            val res = mutableListOf<SolbedexGeometryItem>()
            val figures = geometry.getJSONArray("coordinates")
            // Every entry of "coordinates" is treated as a ring, so a Polygon with holes yields
            // one item per ring. Each item keeps the ring index iF.
            for (iF in 0 until figures.length()) {
                try {

                    val coordinatesArray = geometry.getJSONArray("coordinates").getJSONArray(iF)
                    var i = 0
                    val locations = ArrayList<Location>()
                    while (i < coordinatesArray.length()) {
                        val point = coordinatesArray.getJSONArray(i)
                        // The provider name is only the coordinate text; the first value of each
                        // pair becomes the longitude and the second the latitude.
                        val location = Location("${point[0]}, ${point[1]}")

                        location.longitude = point.getDouble(0)
                        location.latitude = point.getDouble(1)
                        locations.add(location)
                        i++
                    }
                    // The polygon is closed by repeating the first location
                    val wkt = locations
                        .map { location: Location ->
                            " " + location.longitude +
                                    ' ' + location.latitude
                        }
                        .joinToString(",")
                        .plus(", ${locations.first().longitude} ${locations.first().latitude}")

                    Log.d("API", "locations geometry - $wkt")

                    // An empty ring throws at locations.first() and a bad ring throws here; the
                    // catch below skips only that ring, so item indexes can have gaps.
                    val polygon = WKTReader().read("POLYGON((${wkt}))")

                    val centerPoint: Point = polygon.centroid
                    val envelope: Geometry = polygon.envelope
                    // The line runs from the centroid to the first vertex of the envelope, which
                    // is a corner of the bounding box, so its length is the centre-to-corner span
                    // in coordinate units.
                    val wktLine = """LINESTRING (${centerPoint.x} ${centerPoint.y}, ${envelope.coordinates.get(0).x} ${envelope.coordinates.get(0).y})"""
                    Log.d("API", "locations geometry line - $wktLine")
                    val geometryLine = WKTReader().read(wktLine)

                    // Worked example: a centroid at (1.000, 2.000) and a corner at (0.999, 1.999)
                    // give a length of about 0.001414, which becomes 141.4 here and 441.4 after
                    // the 300 below.
                    val calculatedDist = geometryLine.length.toFloat() * 100000
                    Log.d("API", "locations geometry distance - $calculatedDist")

                    val distance = calculatedDist + 300f
                    Log.d("API", "locations geometry distance - $distance")
                    res.add(SolbedexGeometryItem(iF, centerPoint.x.toFloat(), centerPoint.y.toFloat(), distance, locations))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return res
        }
    }

    /**
     * perform lines crossing
     */
    fun isCrossedLine(context: Context, distance: Double): Boolean {
        // Two separate storage instances are read, one for each location. The distance argument is
        // only logged.
        val curLocation: Location? = SolbedexDataStorage(context).currentLocation
        val prevLocation: Location? = SolbedexDataStorage(context).previousLocation

        if (mDevMode)
            Log.d("Offline mode", "Distance to ${fence.name} zone = $distance")

        var linePath: Geometry? = null
        val linePathText =
            "LINESTRING (${prevLocation?.longitude} ${prevLocation?.latitude}, ${curLocation?.longitude} ${curLocation?.latitude})"

        // If either location is missing, the WKT holds non-numeric text and the reader throws
        // ParseException, which leaves linePath null so the method returns false.
        try {
            linePath = wkt.read(linePathText)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The fence.location assertion is only reached after a segment has been parsed, and it
        // throws if the fence has no location.
        if (linePath != null && GeoMath.crossingLines(fence.location!!, linePath)) {
            return true
        }
        return false
    }
}
