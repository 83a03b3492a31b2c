/*
 * Logs a failed location settings check; updates are then not requested, because only the success
 * listener requests them.
 */
package com.solbedex.core.presentation.services.background_location

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object LocationSettingsFailureListener: OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
        Log.e("GPSClientManager", e.message!!)
    }
}
