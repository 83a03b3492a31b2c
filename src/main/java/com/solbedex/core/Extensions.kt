/*
 * Context extension helpers for the location and fence service: availability checks for network,
 * Play services, Bluetooth LE and GPS, a silent-hours test, broadcast senders, a last-location
 * fetch and a starter for GPSJobService. The BLE and GPS checks report failures through the
 * serviceCallback held by the SolbedexSettingsManager singleton, and silence hours and devMode
 * come from the same singleton. Every getInstance result is force-unwrapped, so these helpers
 * assume the settings manager always yields an instance.
 */
package com.solbedex.core

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.presentation.services.background_location.GPSJobService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import java.util.ArrayList
import java.util.Calendar

fun Context.checkInternetConnection():Boolean{
    return (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { connectivityManager ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, a network counts only if the active network has capabilities with a
            // Wi-Fi, cellular or Ethernet transport; no active network, missing capabilities or
            // any other transport gives false.
            connectivityManager.activeNetwork?.let { nw ->
                val actNw = connectivityManager.getNetworkCapabilities(nw) ?: return false
                return when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            }?:run { return false }
        } else {
            // Before M, the result is the isConnected flag of the active NetworkInfo.
            connectivityManager.activeNetworkInfo?.let { nwInfo ->
                return nwInfo.isConnected

            }?: run { return false }
        }
    }
}

fun Context.checkPlayServices(): Boolean {
    val googleAPI = GoogleApiAvailability.getInstance()
    val result = googleAPI.isGooglePlayServicesAvailable(this)
    // Missing, outdated or disabled services open the store entry for this app's own package, with
    // FLAG_ACTIVITY_NEW_TASK so non-Activity contexts can start it. An Activity also gets Google's
    // resolution dialog with request code 0; other non-success codes just return false.
    if (result == ConnectionResult.SERVICE_MISSING
        || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || result == ConnectionResult.SERVICE_DISABLED) {
        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("market://details?id=$packageName"))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        (this as? Activity)?.let { googleAPI.getErrorDialog(it, result,
            0)?.show() }
    }
    return result == ConnectionResult.SUCCESS
}

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
fun Context.checkBlueToothLEAvailability(): Boolean {
    // The && short-circuits, so the Bluetooth service is only queried on devices that declare the
    // BLE feature.
    val result = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && run {
        val bluetoothManager =
            getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
        bluetoothAdapter.isEnabled
    }
    if(!result){
        // The error is sent only when a callback is registered; the Boolean is returned either
        // way.
        if(SolbedexSettingsManager.getInstance(this)!!.serviceCallback != null)
            SolbedexSettingsManager.getInstance(this)!!.serviceCallback!!.onError(
                SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not activated"))
    }
    return result
}

fun Context.checkGPSAvailability(): Boolean {
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider is checked; network-based location being on does not make this true.
    val result =  manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    if(!result){
        if(SolbedexSettingsManager.getInstance(this)!!.serviceCallback != null)
            SolbedexSettingsManager.getInstance(this)!!.serviceCallback!!.onError(
                SolbedexError(SolbedexError.SolbedexErrorCode.GPS_ERROR, "GPS is not activated"))
    }
    return result
}

fun Context.checkSilenceTime(): Boolean {
    // Both ends are inclusive: with start 22 and stop 6, hours 23 and 3 are silent and 12 is not;
    // with start 9 and stop 17, hour 17 is silent; with equal start and stop only that hour is
    // silent.
    val currentHourIn24Format: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val silenceStart = SolbedexSettingsManager.getInstance(this)!!.silenceStart
    val silenceStop = SolbedexSettingsManager.getInstance(this)!!.silenceStop
    // The silence window may wrap past midnight (stop hour before start hour); both ends are
    // silent either way
    return if(silenceStop < silenceStart) currentHourIn24Format >= silenceStart
            || currentHourIn24Format <= silenceStop
    else currentHourIn24Format >= silenceStart
            && currentHourIn24Format <= silenceStop
}

fun Context.getTotalMemorySize(): Long {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(mi)
    // totalMem is the device's total memory in bytes as reported by ActivityManager.
    return mi.totalMem
}
fun Context.sendLocalBroadcast(action: String) {
    // No package is set here, unlike the fence broadcasts below, so any receiver registered for
    // the action can get it.
    sendBroadcast(Intent().apply {
        this.action = action
    })
}
fun Context.sendFencesBroadcast(action: String, fenceViews: ArrayList<SolbedexFenceView>) {
    sendBroadcast(Intent().apply {
        this.action = action
        this.setPackage(packageName)
        // The enter and exit helpers use the same "fences" key but put a String, so receivers must
        // read the type that matches the action.
        this.putParcelableArrayListExtra("fences", fenceViews)
    })
}

fun Context.sendGeofenceEnterBroadcast(action: String, list: String) {
    sendBroadcast(Intent().apply {
        this.action = action
        this.setPackage(packageName)
        this.putExtra("fences", list)
    })
}

fun Context.sendGeofenceExitBroadcast(action: String, list: String) {
    sendBroadcast(Intent().apply {
        this.action = action
        this.setPackage(packageName)
        this.putExtra("fences", list)
    })
}

/**
 * Exactly one lambda runs, picked by comparing SDK_INT with minimumApi: minimumApi 26 on SDK 25
 * runs deprecatedApi. Its result is dropped and the function returns Unit.
 */
fun <T> runWithDifferenseApi(minimumApi: Int, currentApi:() -> T, deprecatedApi:() -> T)  {
    if(Build.VERSION.SDK_INT >= minimumApi) currentApi()
    if(Build.VERSION.SDK_INT < minimumApi) deprecatedApi()
}

/**
 * Logs at info level, and only when devMode is set; the overload below logs unconditionally.
 */
fun logD(mCtx: Context, msg:String) {
    if(SolbedexSettingsManager.getInstance(mCtx)!!.devMode)
        Log.i("SolbedexAPI", msg)
}

fun logD(msg:String) {
    Log.i("SolbedexAPI", msg)
}

fun Context.getFusedLocationRequest(onLocationReceived:(location: Location) -> Unit ) {
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext);
    // Either fine or coarse permission is enough. With neither, it returns without ever calling
    // onLocationReceived.
    if ((ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
        return
    }
    fusedLocationClient.getLastLocation().addOnSuccessListener(object: OnSuccessListener<Location> {
        override fun onSuccess(location: Location?) {
            // The last location can be null when no fix is cached, and no failure listener is
            // attached, so in those cases the callback simply never fires.
            if (location != null) {
                onLocationReceived(location)
            }
        }
    })

}
fun Context.startGPSService() {
    // The work is enqueued with an empty Intent, so the service receives no extras from this call.
    GPSJobService.enqueueWork(this@startGPSService, Intent())
}

fun Context.sendLog(message: String) {
    sendBroadcast(Intent().apply {
        // The text travels under the "SolbedexLogContent" extra; no package is set on this
        // broadcast.
        action = "SolbedexLogMessage"
        putExtra("SolbedexLogContent", message)
    })
}
