/*
 * Creates the PendingIntents the SDK hands to the system. These are broadcasts to its geofence,
 * GPS manager and init-location receivers, broadcasts for caller-supplied intents, and an activity
 * launch for notifications. Each function picks flags by API level, since from Android 12 (S)
 * every PendingIntent must declare FLAG_MUTABLE or FLAG_IMMUTABLE. A PendingIntent is identified
 * by its request code plus the intent's action, data, type, component and categories, but not its
 * extras, so calls with the same code and an equal intent share one token.
 */
package com

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.solbedex.core.presentation.services.solbedex_service.UpdateInitLocationReceiver
import com.solbedex.receiver.GeofenceBroadcastReceiver
import com.solbedex.receiver.SolbedexGPSManager

fun geofenceBroadcastPI(context: Context): PendingIntent {
    val intent = Intent(context, GeofenceBroadcastReceiver::class.java)

    // Mutable on S and later so the system can add its event extras when it sends; before S,
    // PendingIntents are mutable by default.
    return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    } else {
        PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}


/**
 * Matched by the caller's intent and request code 0. A matching existing PendingIntent gets this
 * intent's extras. Mutable, like the geofence one, so the sender can fill in the transition result.
 */
fun activityRecognitionPI(context: Context, intent: Intent): PendingIntent {
    return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    } else {
        PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

fun notificationProviderPI(context: Context, intent: Intent): PendingIntent? {
    return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    } else {
        PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}


/**
 * Request code 1212 keeps this token apart from the code-0 ones, and FLAG_ONE_SHOT lets it be sent
 * only once.
 */
fun scheduledJobPending(context: Context, intent: Intent): PendingIntent? {
    return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        PendingIntent.getBroadcast(
            context, 1212, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
        )
    } else {
        PendingIntent.getBroadcast(
            context, 1212, intent, PendingIntent.FLAG_ONE_SHOT
        )
    }
}


fun solbedexGPSManagerPI(context: Context): PendingIntent {
    val intent = Intent(context, SolbedexGPSManager::class.java)

    // Unlike the others, the S branch leaves out FLAG_UPDATE_CURRENT, so an existing matching
    // token is returned unchanged.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
    } else {
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}


fun updateInitLocationPI(context: Context): PendingIntent {
    val intent = Intent(context, UpdateInitLocationReceiver::class.java)
    // Assigning flags replaces any earlier intent flags; this flag lets the broadcast reach
    // packages in the stopped state.
    intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        return PendingIntent.getBroadcast(
            context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    } else {

        return PendingIntent.getBroadcast(
            context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
