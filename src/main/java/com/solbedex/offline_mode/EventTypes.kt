/*
 * Gives each fence event kind the lowercase string that event types are matched against.
 */
package com.solbedex.offline_mode

enum class EventTypes(val eventName : String) {
    ENTER("entry"),
    EXIT("exit"),
    DWELL("dwell");
}
