/*
 * Bundles boolean flags, a distance, an average speed, an attempt counter and an optional Geofence
 * into one object whose fields all have default starting values.
 */
package com.solbedex.core.presentation.services.solbedex_service

import com.google.android.gms.location.Geofence

/**
 * Every property is a var with a default, so SolbedexServiceState() builds the starting state and
 * fields can then be changed in place.
 */
data class SolbedexServiceState(
    var mDevMode: Boolean = false,
    var mLocationUpdated: Boolean = true,
    var mBeaconScanning: Boolean = false,
    var mBeaconFirstScan: Boolean = true,
    var mHighAccuracyTried: Boolean = false,
    var mMinDist: Double = 0.0,
    var mAverageSpeed: Float = INITIAL_SPEED,
    var mLineCrossed: Boolean = false,
    var mFenceUpdate: Boolean = false,
    var mAttempt: Int = 0,
    var isRegisterReceiver: Boolean = false,
    var currentGoogleFence: Geofence? = null
)
