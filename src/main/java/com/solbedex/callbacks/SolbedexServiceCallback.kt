package com.solbedex.callbacks

import com.solbedex.classes.SolbedexError

/**
 * A callback interface for handling events related to starting or stopping the SolbedexService.
 */
interface SolbedexServiceCallback {
    /**
     * Called when the Solbedex service has started successfully.
     */
    fun onStarted()

    /**
     * Called when the Solbedex service has stopped.
     */
    fun onStopped()

    /**
     * Called when an error occurred during the Solbedex service operation.
     *
     * @param error The error object containing details about the error.
     */
    fun onError(error: SolbedexError?)
}
