/*
 * Runs a three-state timer for recognition events that is checked only when queried, with no
 * thread or callback. setScheduledTime opens a Working window ending the given number of seconds
 * from now. isEventsFinished changes Working to Finished once that moment has passed.
 * pushUpdateEvent moves a Finished updater to WaitingUpdateTime, which elapsed time never ends;
 * only setScheduledTime or clear leave it.
 */
package com.solbedex.core.presentation.services

import android.util.Log
import java.util.Calendar
import java.util.Date

class RecognitionEventUpdater {
    private var eventTime: Date = Calendar.getInstance().time
    private var scheduledTime: Date = Calendar.getInstance().time
    private val TAG: String = RecognitionEventUpdater::class.java.simpleName
    private var status: EventStatus = EventStatus.Finished
    private var logEnabled = false
    private fun log(body: String) {
        if (logEnabled) {
            Log.d(TAG, body)
        }
    }

    fun pushUpdateEvent() {
        if (isEventsFinished()) {
            val now: Date = Calendar.getInstance().time
            eventTime = now
            status = EventStatus.WaitingUpdateTime
        }
    }

    /**
     * Skips WaitingUpdateTime so a pending update is never expired by time alone; for Working or
     * Finished, a past deadline gives Finished.
     */
    private fun checkEventsStatus() {
        val nowTime: Date = Calendar.getInstance().time
        if (status !== EventStatus.WaitingUpdateTime) {
            if (nowTime > scheduledTime) status = EventStatus.Finished
        }
    }

    /**
     * Takes seconds from now: 30 puts the deadline half a minute ahead, and 0 or a negative value
     * makes the next isEventsFinished call return true.
     */
    fun setScheduledTime(time: Int) {
        val now: Calendar = Calendar.getInstance()
        now.add(Calendar.SECOND, time)
        scheduledTime = now.time
        status = EventStatus.Working
    }

    /**
     * Refreshes the state before answering, so a Working window whose deadline has passed reads as
     * finished here.
     */
    fun isEventsFinished(): Boolean {
        checkEventsStatus()
        return status === EventStatus.Finished
    }

    val isEventWaitingUpdateTime: Boolean
        get() = status === EventStatus.WaitingUpdateTime

    fun clear() {
        val now: Date = Calendar.getInstance().time
        eventTime = now
        scheduledTime = now
        status = EventStatus.Finished
    }

    override fun toString(): String {
        return "RecognitionEventUpdater {eventTime - $eventTime  scheduledTime- $scheduledTime  status- $status}"
    }

    enum class EventStatus {
        WaitingUpdateTime, Working, Finished
    }
}
