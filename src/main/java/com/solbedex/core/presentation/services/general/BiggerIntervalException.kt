/*
 * Marker exception; a scheduled loop that catches it sets a wake-up alarm.
 */
package com.solbedex.core.presentation.services.general

class BiggerIntervalException : java.lang.Exception()
