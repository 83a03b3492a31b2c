/*
 * Starts the geofence service. It caches the alarm manager, logs GPS and Bluetooth LE
 * availability, and reports a BLE error through the service callback below API 18. It then runs
 * installDevice, which either does nothing, fetches an install ID, or starts tracking and fence
 * updates.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import com.solbedex.classes.SolbedexError
import com.solbedex.core.checkBlueToothLEAvailability
import com.solbedex.core.checkGPSAvailability
import com.solbedex.core.data.managers.SolbedexSettingsManager

fun SolbedexGeofenceService.onStart(){

    mAlarmManager = mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    log("Android SDK Version: ${Build.VERSION.SDK_INT}")

    if (!mCtx.checkGPSAvailability()) {
        log("GPS is not enabled!")
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

        if (!mCtx.checkBlueToothLEAvailability()) {
            log("Bluetooth is not enabled!")
        }
    }

    // Missing GPS or Bluetooth is only logged, and only missing BLE support is reported as an
    // error. Start-up continues in every case.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

        log("Your phone is not compatible with Bluetooth LE")

        if (SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback != null) {
            SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback!!.onError(SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not supported"))
        }
    }

    installDevice()

    //ON SERVICE STARTED
    if (SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback != null) {
        // onStarted fires after installDevice returns, whichever branch it took.
        SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback!!.onStarted()
    }

}

fun SolbedexGeofenceService.installDevice() {

    val appKey = SolbedexSettingsManager.getInstance(mCtx)!!.appKey
    val instanceId = SolbedexSettingsManager.getInstance(mCtx)!!.instanceId

    // An empty app key stops here with only a log, while a null one throws from the assertion. A
    // negative installID such as -1 means none is stored, so it routes to getInstallID, with "" in
    // place of a null instance ID.
    if (appKey!!.isEmpty()) {
        log("You haven't set your application key...")
    } else if (SolbedexSettingsManager.getInstance(mCtx)!!.installID < 0) {

        log("Install ID is not set")
        getInstallID(appKey, instanceId ?: "")

    } else {

        log("Install ID is set")
        initTracking()
        updateFences()
    }

}

fun SolbedexGeofenceService.initTracking() {

    log("Initialising tracking services...")
    readLocation()

}
