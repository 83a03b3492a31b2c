/*
 * Turns fence and upload events into broadcast intents. Each intent carries either a
 * SolbedexActionBasic with a title, body and image, or a SolbedexActionData with the remaining
 * key-value pairs. A triggered event is split: its gm:msg title, body and image keys feed the
 * basic action, and any other keys go to the data action. Offline triggers, upload progress and
 * line crossings produce a basic action only.
 */
package com.solbedex.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.core.domain.model.service_classes.EventData
import com.solbedex.offline_mode.OfflineEvent
import com.solbedex.offline_mode.Utilities

internal object NotificationSender {
    val CHANNEL_ID = "solbedex"
    fun sendTriggeredEvent(mCtx: Context, event: EventData) {
        // When event.data is present, the removals below edit that same map, so the event itself
        // loses these three keys.
        val data = event.data ?: HashMap()
        val title = data["gm:msg:title"]
        val body = data["gm:msg:body"]
        val image = data["gm:msg:image_url"]
        data.remove("gm:msg:title")
        data.remove("gm:msg:body")
        data.remove("gm:msg:image_url")
        val actionBasic = SolbedexActionBasic(title ?: "", body ?: "", image ?: "")
        val actionData =
                SolbedexActionData(data)
        // Sent only when keys beyond the three message keys remain, and always before the basic
        // broadcast.
        if (data.size > 0) {
            val dataIntent = Intent().also { intent ->
                intent.action = "SolbedexActionData"
                intent.putExtra("SolbedexActionDataContent", actionData)
            }
            mCtx.sendBroadcast(dataIntent)
        }
        // Needs both title and body; a missing image becomes an empty string.
        if (title != null && body != null) {
            val basicIntent = Intent().also { intent ->
                intent.action = "SolbedexActionBasic"
                intent.putExtra("SolbedexActionBasicContent", actionBasic)
            }
            mCtx.sendBroadcast(basicIntent)
        }
    }

    /**
     * isStarted picks the body wording, either Started or Finished upload at, followed by
     * Utilities.getCurrentTime().
     */
    fun sendUploadOfflineEvent(mCtx: Context, isStarted: Boolean) {
        val timeStamp = Utilities.getCurrentTime()
        val actionBasic = SolbedexActionBasic(
                "Geofence map upload",
                if (isStarted) "Started upload at $timeStamp" else "Finished upload at $timeStamp",
                ""
        )
        Intent().also { intent ->
            intent.action = "SolbedexActionBasic"
            intent.putExtra("SolbedexActionBasicContent", actionBasic)
            mCtx.sendBroadcast(intent)
        }
    }

    fun sendTriggeredOfflineEvent(mCtx: Context, event: OfflineEvent) {
        // The fence name is the title, and the body is empty when event.event is null.
        val actionBasic = SolbedexActionBasic(
                event.fence.name,
                event.event?.eventType ?: "",
                ""
        )
        Log.d("Notification", "Received new notification - " + event.fence.name + ", " + event.event?.eventType)
        Intent().also { intent ->
            intent.action = "SolbedexActionBasic"
            intent.putExtra("SolbedexActionBasicContent", actionBasic)
            // Restricts delivery to receivers inside this app's own package.
            intent.setPackage(mCtx.packageName)
            mCtx.sendBroadcast(intent)
        }
    }

    fun sendLineCrossedEvent(mCtx: Context, fenceId: Long) {
        // For example, fenceId 42 gives the body "Event: cross - fence: 42" with an empty title.
        val actionBasic = SolbedexActionBasic(
                "",
                "Event: cross - fence: $fenceId",
                ""
        )
        Intent().also { intent ->
            intent.action = "SolbedexActionBasic"
            intent.putExtra("SolbedexActionBasicContent", actionBasic)
            intent.setPackage(mCtx.packageName)
            mCtx.sendBroadcast(intent)
        }
    }

    /**
     * Callable only on API 26 and up; the channel uses CHANNEL_ID with default importance.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun provideNotificationChannel(): NotificationChannel {
        return NotificationChannel(CHANNEL_ID, "GM Service",
                NotificationManager.IMPORTANCE_DEFAULT)
    }
}
