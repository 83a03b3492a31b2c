/*
 * Runs as an Android service that, on API 26 and above, registers a notification channel and
 * promotes itself to the foreground as soon as it is created. On older versions onCreate does
 * nothing beyond the base call.
 */
package com.solbedex.managers

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class SolbedexBeaconManager: Service() {

    val TAG = "SolbedexBeaconManager"

    private val SCAN_PERIOD: Int = 5

    private val SCAN_INTERVAL: Int = 5
    // data
    private var mCtx: Context? = null
    private var mHandler: Handler? = null

    private var mDevMode = false

    private var mScanning = false

    companion object {
        const val NEW_BEACON_UPDATE: String = "BroadcastBeaconUpdate"
    }

    override fun onCreate() {
        super.onCreate()
        // Register this service in a foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "solbedex_beacon"
            // The channel is registered before the notification is built, because on API 26 and
            // above a notification posted to an unregistered channel id is not shown.
            val channel = NotificationChannel(CHANNEL_ID,
        "Solbedex beacon",
                NotificationManager.IMPORTANCE_DEFAULT)
        (getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager)
        .createNotificationChannel(channel)
        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("")
        .setContentText("").build()
        // startForeground rejects an id of 0, so the fixed id 1 identifies this notification while
        // the service runs.
        startForeground(1, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        TODO("Not yet implemented")
    }
}
