/*
 * Logs cancellation of the location settings check; no updates are requested afterwards.
 */
package com.solbedex.core.presentation.services.background_location

import android.util.Log
import com.google.android.gms.tasks.OnCanceledListener

internal object LocationSettingsCanceledListener: OnCanceledListener {
    override fun onCanceled() {
        Log.e("GPSClientManager", "checkLocationSettings -> onCanceled")
    }
}
