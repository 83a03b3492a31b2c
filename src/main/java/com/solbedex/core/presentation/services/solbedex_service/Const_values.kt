/*
 * Package-level tuning constants. FenceConverter uses TAG for its logs and BEACON_SCAN_RADIUS as
 * the view radius of beacon fences.
 */
package com.solbedex.core.presentation.services.solbedex_service

val RETRY_INTERVALS = intArrayOf(30, 3 * 60, 30 * 60)
val MIN_INTERVAL = 5 // seconds
val MAX_INTERVAL = 20 * 60 // seconds
val BEACON_SCAN_RADIUS = 150 // meters
val INITIAL_SPEED = 28f
val MIN_SPEED = 0.5f
val SPEED_EPSILON = 0.0001f
/**
 * This is the WGS 84 equatorial radius in meters.
 */
val EARTH_RADIUS = 6378137.0
val NEAR_BORDER_DISTANCE = 200
val GPS_ACCURACY_OUTDOOR = 30
val MIN_ACCURACY = 200
val SENSITIVITY = 2f
const val TAG = "SolbedexServiceNew"
const val workerTime = 60
const val workerDelay = 60 * 1000L

val GEO_RADIUS = 10 * 1000
val OUT_ZONE_RADIUS = 2 * 1000
