/*
 * Listener told when a service starts, stops or fails; onError's error may be null.
 */
package com.solbedex.core.domain.model.public_interfaces

import com.solbedex.classes.SolbedexError

interface SolbedexServiceCallback {
    fun onStarted()
    fun onStopped()
    fun onError(error: SolbedexError?)
}
