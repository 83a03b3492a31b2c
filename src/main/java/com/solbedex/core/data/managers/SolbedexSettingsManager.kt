/*
 * Gives typed, named access to the SDK's persisted settings: app key, UUID, modes, tags, silence
 * window, install and instance IDs, GPS priority, foreground flag and notification content. Each
 * property reads or writes its own key through SPManager with a fixed fallback, so values persist
 * across instances and a fresh install returns the defaults. setSilenceWindow clamps out-of-range
 * hours before storing them. serviceCallback is the one member held only in memory, on the single
 * instance handed out by getInstance, so it is lost when the process ends.
 */
package com.solbedex.core.data.managers

import android.content.Context
import com.solbedex.callbacks.SolbedexServiceCallback

class SolbedexSettingsManager private constructor(private val mCtx : Context) {

    /**
     * Each key names one stored value, and changing a key string makes earlier stored data
     * unreachable under the new name.
     */
    private val APP_KEY_PROPERTY : String = "app_key_property"
    private val UUID_PROPERTY : String = "uuid_property"
    private val DEV_MODE_PROPERTY : String = "dev_mode_property"
    private val OFFLINE_MODE_PROPERTY : String = "offline_mode_property"
    private val TAGS_PROPERTY : String = "tags_property"
    private val SILENCE_START_PROPERTY : String = "silence_start_property"
    private val SILENCE_STOP_PROPERTY : String = "silence_stop_property"
    private val INSTALL_ID_PROPERTY : String = "install_id_property"
    private val INSTANCE_ID_PROPERTY : String = "instance_id_property"
    private val GPS_PRIORITY_PROPERTY : String = "gps_priority_property"
    private val FOREGROUNG_FORCED_PROPERTY : String = "foreground_forced_property"

    private val NOTIFICATION_TITLE_PROPERTY : String = "notification_title_property"
    private val NOTIFICATION_TEXT_PROPERTY : String = "notification_text_property"
    private val NOTIFICATION_SMALL_ICON_PROPERTY : String = "notification_small_icon_property"


    // -----------------------------------------------------------------------------------------

    private var DEFAULT_DEV_MODE: Boolean = false
    /**
     * Used when no start hour is stored and when setSilenceWindow gets a start outside 0..23.
     */
    private val DEFAULT_SILENCE_START: Int = 23
    /**
     * Used when no stop hour is stored and when setSilenceWindow gets a stop outside 0..23.
     */
    private val DEFAULT_SILENCE_STOP: Int = 5
    /**
     * Returned by GPSPriority until a value has been stored.
     */
    private val DEFAULT_GPS_PRIORITY: Int = 1

    // -----------------------------------------------------------------------------------------

    companion object {

        /**
         * Creates the instance on the first call only; any context passed later is ignored.
         */
        fun getInstance(ctx: Context) : SolbedexSettingsManager? {
            if (mInstance == null)
                mInstance = SolbedexSettingsManager(ctx)
            return mInstance
        }

        private var mInstance: SolbedexSettingsManager? = null
    }

    // -----------------------------------------------------------------------------------------

    var appKey: String?
        get() = SPManager.getString(mCtx, APP_KEY_PROPERTY)
        set (value) {
            SPManager.putString(mCtx, APP_KEY_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var UUID: String?
        get() = SPManager.getString(mCtx, UUID_PROPERTY)
        set (value) {
            SPManager.putString(mCtx, UUID_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var devMode: Boolean
        get() = SPManager.getBoolean(mCtx, DEV_MODE_PROPERTY, DEFAULT_DEV_MODE)
        set (value) {
            SPManager.putBoolean(mCtx, DEV_MODE_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var offlineMode: Boolean
        get() = SPManager.getBoolean(mCtx, OFFLINE_MODE_PROPERTY, false)
        set (value) {
            SPManager.putBoolean(mCtx, OFFLINE_MODE_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    val tags: Map<String, String>
        get() = SPManager.getMap(mCtx, TAGS_PROPERTY)

    fun setTags(value: Map<String, String>?) {
        // A null value throws NullPointerException here before anything is stored.
        SPManager.putMap(mCtx, TAGS_PROPERTY, value!!)
    }

    // -----------------------------------------------------------------------------------------

    fun setSilenceWindow(start: Int, stop: Int) {
        // Start and stop are checked independently, so setSilenceWindow(24, 6) stores a start of
        // 23 and a stop of 6.
        if (start in 0..23) {
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, start)
        } else {
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START)
        }
        if (stop in 0..23) {
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, stop)
        } else {
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP)
        }
    }

    /**
     * Reads 23 until a value has been stored, as setSilenceWindow writes both hours together.
     */
    val silenceStart: Int
        get()  = SPManager.getInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START)

    // -----------------------------------------------------------------------------------------

    val silenceStop : Int
        get() = SPManager.getInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP)

    // -----------------------------------------------------------------------------------------

    var installID: Long
        get() = SPManager.getLong(mCtx, INSTALL_ID_PROPERTY, -1L)
        /**
         * The getter returns -1 while nothing is stored, so a stored -1 cannot be told apart from
         * an unset ID.
         */
        set (value) {
            SPManager.putLong(mCtx, INSTALL_ID_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var instanceId: String?
        get() = SPManager.getString(mCtx, INSTANCE_ID_PROPERTY)
        set (value) {
            SPManager.putString(mCtx, INSTANCE_ID_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var GPSPriority: Int
        get() = SPManager.getInteger(mCtx, GPS_PRIORITY_PROPERTY, DEFAULT_GPS_PRIORITY)
        set(value) {
            SPManager.putInteger(mCtx, GPS_PRIORITY_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var serviceCallback: SolbedexServiceCallback? = null

    // -----------------------------------------------------------------------------------------

    var foregroundForced: Boolean
        get() = SPManager.getBoolean(mCtx, FOREGROUNG_FORCED_PROPERTY, false)
        set(value) {
            SPManager.putBoolean(mCtx, FOREGROUNG_FORCED_PROPERTY, value)
        }

    // -----------------------------------------------------------------------------------------

    var notificationTitle: String?
        get() = SPManager.getString(mCtx, NOTIFICATION_TITLE_PROPERTY)
        set(value) {
            SPManager.putString(mCtx, NOTIFICATION_TITLE_PROPERTY, value)
        }

    var notificationText: String?
        get() = SPManager.getString(mCtx, NOTIFICATION_TEXT_PROPERTY)
        set(value) {
            SPManager.putString(mCtx, NOTIFICATION_TEXT_PROPERTY, value)
        }

    /**
     * The getter returns -1 while no icon has been stored.
     */
    var notificationSmallIcon: Int
        get() = SPManager.getInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, -1)
        set(value) {
            SPManager.putInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, value)
        }
}
