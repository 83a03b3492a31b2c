/*
 * Checks device and environment state for the service: network connectivity, Google Play services,
 * Bluetooth LE, GPS, a configured quiet-hours window and total RAM. Each check is a stateless
 * function that takes a Context and returns its answer directly. The BLE and GPS checks share one
 * pattern: when the feature is unavailable they report a SolbedexError through the settings
 * manager's service callback, if one is registered, and then return false. The quiet-hours check
 * reads its start and stop hours from that same settings manager.
 */
package com.solbedex.utils

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import com.solbedex.classes.SolbedexError
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Calendar

object UtilFunctions {
    fun checkInternetConnection(ctx: Context): Boolean {
        val connectivityManager =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's transports decide the result, so a network that lists
        // none of Wi‑Fi, cellular or Ethernet counts as offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Older releases fall back to the NetworkInfo connected flag.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            return activeNetworkInfo.isConnected
        }
    }

    fun checkPlayServices(ctx: Context): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(ctx)
        // For these three codes the store listing for this app's own package name is opened in a
        // new task; any other failure code returns false without opening anything.
        if (result == ConnectionResult.SERVICE_MISSING || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result == ConnectionResult.SERVICE_DISABLED) {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // The error dialog is shown only where ctx is an Activity.
            (ctx as? Activity)?.let { googleAPI.getErrorDialog(it, result, 0)?.show() }
        }
        // Only SUCCESS gives true, so the call still returns false after the store intent has been
        // launched.
        return result == ConnectionResult.SUCCESS
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun checkBlueToothLEAvailability(ctx: Context): Boolean {
        // check  BLE hardware is present or absent
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val bluetoothManager =
                ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter.isEnabled) return true
        }
        // The error is sent only when a callback is registered; false is returned either way.
        val settingsManager = SolbedexSettingsManager.getInstance(ctx)!!
        if ((settingsManager.serviceCallback != null)) {
            settingsManager.serviceCallback!!
                .onError(SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not activated"))
        }
        return false
    }

    fun checkGPSAvailability(ctx: Context): Boolean {
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // A disabled GPS provider is reported the same way as the BLE failure, and false is
        // returned whether or not a callback exists.
        if (!statusOfGPS) {
            val settingsManager = SolbedexSettingsManager.getInstance(ctx)!!
            if ((settingsManager.serviceCallback != null)) {
                settingsManager.serviceCallback!!
                    .onError(SolbedexError(SolbedexError.SolbedexErrorCode.GPS_ERROR, "GPS is not activated"))
            }
        } else {
            return true
        }
        return false
    }

    fun checkSilenceTime(ctx: Context): Boolean {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val silenceStart: Int = SolbedexSettingsManager.getInstance(ctx)!!.silenceStart
        val silenceStop: Int = SolbedexSettingsManager.getInstance(ctx)!!.silenceStop
        // A stop hour below the start hour means the window wraps past midnight: start 22 and stop
        // 6 is silent from 22 through 23 and from 0 through 6, with both ends inclusive.
        return if (silenceStop < silenceStart) {
            currentHour >= silenceStart || currentHour <= silenceStop
        } else {
            // Here too both ends are inclusive: start 9, stop 17 is silent 9 through 17, and equal
            // values are silent for that hour.
            currentHour >= silenceStart && currentHour <= silenceStop
        }
    }

    fun getTotalMemorySize(ctx: Context): Long {
        val activityManager =
            ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // get memory info;
        val memoryInfo = ActivityManager.MemoryInfo()
        // getMemoryInfo fills the passed object in place, and totalMem is the device's total
        // memory in bytes.
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }
}
