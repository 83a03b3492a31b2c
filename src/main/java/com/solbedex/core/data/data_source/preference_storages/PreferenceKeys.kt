/*
 * Declares string key constants and three integer state codes in one object, all compile-time
 * constants that callers inline.
 */
package com.solbedex.core.data.data_source.preference_storages

/**
 * Marked internal, so these keys are visible only inside this module.
 */
internal object PreferenceKeys {
    const val CURRENT_LOCATION = "current_location"
    const val PREVIOUS_LOCATION = "previous_location"
    const val SOLBEDEX_FENCES = "solbedex_fences"
    const val SOLBEDEX_BEACONS = "solbedex_beacons"
    const val SOLBEDEX_FENCE_VIEWS = "solbedex_fence_views"
    /**
     * The stored key text is "is_scanning", not the constant's name.
     */
    const val ACTIVITY_STATE = "is_scanning"

    /**
     * The codes run 1 to 3 with no zero value.
     */
    const val STATE_IDLE = 1
    const val STATE_WALKING = 2
    const val STATE_MOVE = 3

    const val JSON_FENCES = "json_fences"
    const val CURRENT = "current"
    const val MIN_DISTANCE = "min_distance"

    const val IS_SCANNING_FENCE = "is_scanning_fence"
    const val IS_INSIDE_FENCE = "is_inside_fence"
    const val SCANNING_INTERVAL_KEY = "scanning_interval"
    const val TRIGGERED_FENCES = "triggered_fences"
    const val INIT_LOCATION = "init_location"
}
