/*
 * Builds and posts the app's single shared notification, with id 101 by default, on one channel.
 * On Android O and later, getNotification sets up that channel and then assembles the title,
 * optional text, tap action, and sound. sendNotification posts the result and swallows any
 * failure. finishNotification removes the notification, and on O and later it also deletes the
 * channel, so the next call creates the channel again with its current isNoisy setting.
 */
package com.solbedex.core.presentation.services.background_location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import com.notificationProviderPI

// Notifications by Solbedex application
class NotificationProvider(val context: Context) {
    /**
     * The system service is looked up once, when the provider is constructed, and reused for every
     * later call.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun getNotification(
        title: String,
        resultIntent: Intent?,
        message: String,
        isNoisy: Boolean,
        isCancellable: Boolean = false
    ): Notification {
        // Runs on every call. On Android O and later, re-creating an existing channel does not
        // change its sound, so isNoisy only takes effect when the channel is first created.
        if (needChannel()) {
            createNotificationChannelNoisy(
                CHANNEL_ID,
                CHANNEL_NAME,
                CHANNEL_DESCRIPTION, isNoisy
            )
        }

        // Builders before Android O have no channel, so the plain constructor is used there.
        val notification =
            if (needChannel()) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(
                context
            )
        // isCancellable defaults to false, which means tapping the notification does not dismiss
        // it.
        notification.setContentTitle(title).setAutoCancel(isCancellable)


        // An empty message leaves out the content text line and shows only the title.
        if (message.isNotEmpty()) {
            notification.setContentText(message)
        }

        if (resultIntent != null) {
            // This wraps resultIntent into the action that runs when the notification is tapped.
            // With no intent, tapping does nothing.
            val pendingIntent = notificationProviderPI(context, resultIntent)
            notification.setContentIntent(pendingIntent)
        }

        if (needChannel()) {
            notification.setChannelId(CHANNEL_ID)
        }

        val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Setting sound on the builder matters before Android O. On O and later, the channel's
        // sound applies instead.
        if (isNoisy) {
            notification.setSound(alarmSound)
        }
        return notification.build()
    }

    /**
     * Leaving the defaults posts a noisy notification under id 101. Any other id posts a separate
     * notification, and finishNotification does not cancel it.
     */
    fun sendNotification(
        title: String,
        message: String,
        resultIntent: Intent? = null,
        isNoisy: Boolean = true,
        id: Int = NOTIFICATION_ID,
        isCancellable: Boolean = false
    ) {
        // Any exception from building or posting is only printed, so the caller cannot tell that
        // the post failed.
        try {
            notificationManager.notify(
                id,
                getNotification(title, resultIntent, message, isNoisy, isCancellable)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun needChannel(): Boolean {
        // VERSION_CODES.O is API level 26, the level where notification channels start.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannelNoisy(
        id: String,
        name: String,
        description: String, isNoisy: Boolean
    ) {
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        // Configure the notification channel.
        channel.enableLights(true)
        channel.lightColor = Color.RED
        if (isNoisy) {
            val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // The sound is tagged as a notification sonification, so the system plays it through
            // the notification audio stream.
            channel.setSound(alarmSound, att)
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun finishNotification() {
        // Deleting the channel means the next getNotification creates it again, and that picks up
        // the current isNoisy value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches cancel id 101, and only O and later also delete the channel.
            notificationManager.cancel(NOTIFICATION_ID)
            notificationManager.deleteNotificationChannel(CHANNEL_ID)
        } else {
            notificationManager.cancel(NOTIFICATION_ID)
        }
    }

    companion object {
        const val NOTIFICATION_ID = 101
        /**
         * Channel settings such as sound persist under this id until the channel is deleted.
         */
        const val CHANNEL_ID = "com.solbedex.tempoapp"
        const val CHANNEL_NAME = "Foreground Service"
        const val CHANNEL_DESCRIPTION = "Foreground Service"
    }
}
