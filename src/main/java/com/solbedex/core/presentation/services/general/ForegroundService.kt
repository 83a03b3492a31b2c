/*
 * Base started service that keeps itself in the foreground with a NotificationProvider
 * notification. Callers go through the companion helpers, each start command posts the foreground
 * notification, and destruction takes it down again. onCreate sets notificationHelper for
 * subclasses before any start command arrives.
 */
package com.solbedex.core.presentation.services.general

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.solbedex.core.presentation.services.background_location.NotificationProvider

open class ForegroundService : Service() {
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var notificationHelper: NotificationProvider

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationProvider(this)
    }

    /**
     * Returning null means binding yields no interface, so the service only runs when started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * START_STICKY has the system recreate the service after a kill, possibly with a null intent.
     * The service goes to the foreground at once, as startService requires from Android 8.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startWithForeground(1000, intent?.getStringExtra("inputExtra") ?: "")
        return START_STICKY;
    }

    protected fun startWithForeground(id: Int, message: String) {
        var notification = NotificationProvider(this)
            .getNotification("Zero harm is in service", null, "", false)
        startForeground(1000, notification)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onDestroy() {
        // Leaves the foreground state and removes the notification with it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        fun startService(context: Context, message: String) {
            val startIntent = Intent(context, ForegroundService::class.java)
            startIntent.putExtra("inputExtra", message)
            // On Android 8 and later this calls startForegroundService, so onStartCommand must
            // reach startForeground soon.
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun stopService(context: Context) {
            val stopIntent = Intent(context, ForegroundService::class.java)
            context.stopService(stopIntent)
        }
    }
}
