/*
 * Converts between epoch milliseconds and the dateFormat text, always using the Australia/Perth
 * time zone. Also reads the battery charge as a percentage from the sticky battery broadcast.
 */
package com.solbedex.offline_mode

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object Utilities {
    const val dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * A new SimpleDateFormat is built on every call, because instances of that class are not safe
     * to share between threads.
     */
    private fun getFormat(): DateFormat {
        val df = SimpleDateFormat(dateFormat)
        df.timeZone = TimeZone.getTimeZone("Australia/Perth")
        return df
    }

    fun convertToMilliseconds(text: String?): Long {
        try {
            val date = getFormat().parse(text ?: return 0)
            return date.time
        } catch (e: ParseException) {
        }
        // Null or unparsable text gives 0.
        return 0
    }

    fun getCurrentTime(): String {
        val date: Date = Date()
        return getFormat().format(date)
    }

    fun getBatteryLevel(context: Context): Float {
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent
        // and registers nothing.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level: Int = batteryIntent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Gives 50 when either extra is missing. Otherwise, for example, level 45 with scale 100
        // gives 45.0.
        if (level == -1 || scale == -1) {
            return 50f
        }
        return (level.toFloat() / scale.toFloat() * 100.0f)
    }
}
