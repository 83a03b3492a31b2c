/*
 * Shared geofence values: a sample WKT polygon, a distance, and a one-day expiration in
 * milliseconds.
 */
package com.solbedex.core.data.data_source

const val TEST_POLYGON = "POLYGON ((30 30, 30 10, 10 10, 10 30, 30 30))"

const val DISTANCE: Float = 200F
const val EXPIRATION_DURATION: Long = 86400000
