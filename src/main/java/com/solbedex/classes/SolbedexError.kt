/*
 * Pairs a failure category, BLE or GPS, with a readable message; toString prints them as "CODE:
 * message".
 */
package com.solbedex.classes

/**
 * Handed to the host's SolbedexServiceCallback.onError. The code tells which check failed, the
 * message says it in words.
 */
class SolbedexError(val code: SolbedexErrorCode, val message: String) {

    enum class SolbedexErrorCode { BLE_ERROR, GPS_ERROR }

    override fun toString(): String = "$code: $message"
}
