/*
 * Turns the server's location responses into stored fences and map views. convert keeps each
 * response that has events and a null or matching uuid. For each one it parses the WKT location
 * with JTS, builds its events, and adds a SolbedexFence, or a SolbedexFenceBeacon for type
 * "beacon", plus a SolbedexFenceView. Both lists go to SolbedexDataStorage and the views are
 * returned. getLocationPointsForView splits a shape into parts, each with its points, centroid and
 * a padded radius.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.content.Context
import android.location.Location
import android.util.Log
import com.solbedex.classes.SolbedexEvent
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.classes.SolbedexGeometryItem
import com.solbedex.core.data.data_source.GeofenceFactory
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.vividsolutions.jts.geom.CoordinateArrays
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader

object FenceConverter {
    fun convert(mCtx: Context, mDevMode: Boolean, decodedResponse: Array<LocationResponse>): java.util.ArrayList<SolbedexFenceView> {
        val fences = java.util.ArrayList<SolbedexFence>()
        val fence_views = java.util.ArrayList<SolbedexFenceView>()
        val wkt = WKTReader()
        val settings = SolbedexSettingsManager.getInstance(mCtx)
        // The !! throws if getInstance returns null; the UUID filters the responses below.
        val geo_uuid = settings!!.UUID
        for (resp in decodedResponse) {
            // Responses with no events, or with a uuid other than the settings UUID, are skipped;
            // a null uuid always passes.
            if (resp.events.isNotEmpty() && (resp.uuid == null || resp.uuid == geo_uuid)) {
                if (mDevMode) {
                    Log.d(TAG, "-- ${resp.name} --")
                    Log.d(TAG, "    Type:            ${resp.type}")
                    if (resp.type == "beacon"){
                        Log.d(TAG, "    UUID:            ${resp.uuid}")
                        Log.d(TAG, "    Major:           ${resp.major}")
                        Log.d(TAG, "    Minor:           ${resp.minor}")
                        Log.d(TAG, "    Proximity:       ${resp.proximity}")
                    } else if (resp.type == "point"){
                        Log.d(TAG, "    Radius:          ${resp.radius}")
                    }
                    Log.d(TAG, "    Inside:          ${resp.inside}")
                    Log.d(TAG, "    Dwelled seconds: ${resp.dwelledSeconds}")
                    Log.d(TAG, "    Events:          ${resp.events.size}")
                }

                var location_shape: Geometry? = null
                // A missing or unparsable WKT leaves the shape null. The fence is still stored,
                // and its view gets no geometry items.
                try {
                    if (resp.location != null) {
                        location_shape = wkt.read(resp.location)
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                val events = java.util.ArrayList<SolbedexEvent>()
                for (fence_event_item in resp.events) {
                    // Null event entries are skipped.
                    if (fence_event_item != null) {
                        try {
                            // The last argument is whether dwelledSeconds has reached this event's
                            // dwellWindow: 120 against 60 gives true, 30 against 60 gives false.
                            val event = SolbedexEvent(fence_event_item.id,
                                fence_event_item.type,
                                fence_event_item.dwellWindow,
                                fence_event_item.cooldownPeriod,
                                fence_event_item.cooldownCurrent,
                                resp.dwelledSeconds >= fence_event_item.dwellWindow)

                            // A cooldownCurrent of -1 makes the event active; 0 or more makes it
                            // inactive.
                            event.isActive = fence_event_item.cooldownCurrent < 0

                            events.add(event)
                            Log.d(TAG, "        - id(" + event.id + ") " +
                                    "type(" + event.type + ") " +
                                    "dwell_window(" + event.dwellWindow + ") " +
                                    "cooldown_period(" + event.cooldownPeriod + ") " +
                                    "cooldown_current(" + event.cooldownCurrent + ") " +
                                    "active(" + event.isActive + ")")
                        } catch (ex: java.lang.Exception) {
                            // A failing event is logged and dropped, and the fence keeps its other
                            // events.
                            ex.printStackTrace()
                        }
                    }
                }

                // Only the exact type "beacon" gets the beacon class with uuid, major, minor and
                // proximity.
                if (resp.type != "beacon") {
                    fences.add(SolbedexFence(resp.id,
                        resp.name, resp.type,
                        location_shape,
                        resp.radius,
                        resp.timeZone,
                        events,
                        resp.inside,
                        resp.dwelledSeconds))
                } else {
                    fences.add(SolbedexFenceBeacon(resp.id,
                        resp.name, resp.type,
                        location_shape,
                        resp.radius,
                        resp.uuid,
                        resp.major,
                        resp.minor,
                        resp.proximity,
                        resp.timeZone,
                        events,
                        resp.inside,
                        resp.dwelledSeconds))
                }

                // Beacon views use the fixed BEACON_SCAN_RADIUS of 150 instead of resp.radius.
                val radius = if (resp.type.equals("beacon")) BEACON_SCAN_RADIUS.toFloat() else resp.radius
                val fenceView = SolbedexFenceView(resp.name, resp.type, radius, getLocationPointsForView(location_shape))
                fence_views.add(fenceView)
            } else if (mDevMode) {
                Log.d(TAG, "There is no events for this location")
            }
        }
        // Both arrays are written even when empty, for example when no response passes the filter.
        SolbedexDataStorage(mCtx).setFences(fences.toTypedArray())
        SolbedexDataStorage(mCtx).setFenceViews(fence_views.toTypedArray())
        return fence_views
    }



    fun getLocationPointsForView(location_shape: Geometry?): List<SolbedexGeometryItem> {
        val geometry_list = java.util.ArrayList<SolbedexGeometryItem>()
        // A null shape gives an empty list.
        if (location_shape == null) return geometry_list

        // A single polygon counts as one part and a multi-geometry as one part per member; each
        // becomes an item indexed by i.
        val num_geometries = location_shape.numGeometries
        for (i in 0 until num_geometries) {
            val points = java.util.ArrayList<Location>()
            val subgeometry = location_shape.getGeometryN(i)
            // Only consecutive duplicates are removed, so a closed ring still ends on its first
            // point.
            val coordinates = CoordinateArrays.removeRepeatedPoints(subgeometry.coordinates)
            for (coordinate in coordinates) {
                // y is used as latitude and x as longitude; the provider string is "y,x" for the
                // point.
                val location = Location(java.lang.Double.toString(coordinate.y) + "," + java.lang.Double.toString(coordinate.x))
                location.latitude = coordinate.y
                location.longitude = coordinate.x
                points.add(location)
            }
            val centerPoint = subgeometry.centroid
            val envelope = subgeometry.envelope
            // The line runs from the centroid to the envelope's first corner, its minimum x and y.
            val line = "LINESTRING (" + centerPoint.x + " " + centerPoint.y + ", " + envelope.coordinates[0].x + " " + envelope.coordinates[0].y + ")"
            Log.d("API", "line - $line")
            val geometry = WKTReader().read(line)
            // The length in coordinate units is scaled by 100000 and then padded: a length of
            // 0.003 becomes 300 plus ADDED_DISTANCE.
            var distance = geometry.length.toFloat() * 100000
            Log.d("API", "distance - $distance")
            distance += GeofenceFactory.ADDED_DISTANCE
            // The centroid is passed as x then y, as floats, beside the part's index and points.
            val geometry_item = SolbedexGeometryItem(i, centerPoint.x.toFloat(), centerPoint.y.toFloat(), distance, points)
            geometry_list.add(geometry_item)
        }
        return geometry_list
    }
}
