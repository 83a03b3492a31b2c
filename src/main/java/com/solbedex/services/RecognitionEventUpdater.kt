/*
 * Tracks a timed cycle as a three-state machine checked against the current clock.
 * setScheduledTime starts a Working period lasting a given number of seconds, and reading
 * isEventsFinished turns it Finished once that deadline has passed. pushUpdateEvent moves a
 * finished tracker to WaitingUpdateTime, which lasts until setScheduledTime or clear is called.
 */
package com.solbedex.services

import android.util.Log

import java.util.Calendar
import java.util.Date

internal class RecognitionEventUpdater {
    private var eventTime: Date = Calendar.getInstance().time
    private var scheduledTime: Date = Calendar.getInstance().time
    private val TAG = "RecognitionEventUpdater"
    private var status: EventStatus = EventStatus.Finished
    private var logEnabled = false

    private fun log(body: String) {
        if (logEnabled) Log.d(TAG, body)
    }

    fun pushUpdateEvent() {

        if (isEventsFinished) {
            eventTime = Calendar.getInstance().time
            status = EventStatus.WaitingUpdateTime
        }
    }

    /**
     * WaitingUpdateTime is never left here; only a passed deadline ends Working.
     */
    private fun checkEventsStatus() {
        val now = Calendar.getInstance().time
        if (status != EventStatus.WaitingUpdateTime) {
            if (now > scheduledTime) status = EventStatus.Finished
        }
    }

    /**
     * For example, 30 sets a deadline 30 seconds from now, and a negative value sets one already
     * passed.
     */
    fun setScheduledTime(time: Int) {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, time)
        scheduledTime = calendar.time
        status = EventStatus.Working
    }

    val isEventsFinished: Boolean
        get() {
            checkEventsStatus()
            return status == EventStatus.Finished
        }

    val isEventWaitingUpdateTime: Boolean
        get() = status == EventStatus.WaitingUpdateTime

    fun clear() {
        eventTime = Calendar.getInstance().time
        scheduledTime = eventTime
        status = EventStatus.Finished
    }

    override fun toString(): String {
        return "RecognitionEventUpdater {" + "eventTime - " + eventTime +
                "  scheduledTime- " + scheduledTime + "  status- " + status + '}'
    }

    internal enum class EventStatus {
        WaitingUpdateTime, Working, Finished
    }

}
