/*
 * A singleton holding one mutable counter, tryCount, shared across the process and starting at
 * zero.
 */
package com.solbedex.offline_mode

object FencesRestClient {

    var tryCount = 0
}
