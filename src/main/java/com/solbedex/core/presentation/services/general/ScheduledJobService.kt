package com.solbedex.core.presentation.services.general

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.solbedex.Config
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.scheduledJobPending
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs action() on the stored scanningInterval in seconds. At -1 it stops, below 7 it loops
 * in-process, and otherwise it runs once per alarm.
 */
abstract class ScheduledJobService : JobIntentService() {
    abstract fun action()

    val interval: Long
        get() {
            val sdk_storage = SolbedexDataStorage(this)
            return sdk_storage.scanningInterval
        }


    lateinit var executor: ExecutorService

    override fun onCreate() {
        super.onCreate()
        executor = cyclingExecutor
    }

    override fun onHandleWork(intent: Intent) {
        startProcess()
    }

    protected fun startProcess() {
        val sdk_storage = SolbedexDataStorage(this)
        val interval = sdk_storage.scanningInterval
        Log.d("API new", "new interval - $interval")
        // -1 cancels any pending wake-up alarm and runs nothing.
        if (interval == -1L) {
            stopWakeUpAlarm()
        } else if (interval < Config.TIME_LIMIT_SEC) {
            // The pool has one thread, shared by every instance of the service, so a task submitted
            // while a loop runs waits until that loop exits.
            executor.submit(Runnable {
                try {
                    startCycling()
                } catch (ex: BiggerIntervalException) {
                    setWakeUpAlarm(this.interval)
                }
            })
        } else {
            // The alarm is set before action() runs, so a failing action still leaves the next
            // wake-up scheduled.
            setWakeUpAlarm(interval)
            action()
        }
    }

    private fun startCycling(){
        while (interval != -1L) {
            action()
            // interval is read from storage again on each pass, so a stored change applies from
            // the next sleep, and -1 ends the loop.
            TimeUnit.SECONDS.sleep(interval)
        }
    }

    private fun stopWakeUpAlarm() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createWakeUpPendingIntent())
    }

    private fun setWakeUpAlarm(interval: Long) {
        // Turns seconds into absolute wall-clock time. For example, 60 gives now + 60000 ms.
        val millisec = System.currentTimeMillis() + interval * 1000
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, millisec, createWakeUpPendingIntent())
    }

    private fun createWakeUpPendingIntent(): PendingIntent {
        val intent = Intent(this, GPSServiceWakeUpper::class.java)
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        return scheduledJobPending(this, intent)!!
    }

    companion object {
        /**
         * One loop thread for the process: the service is destroyed when its job ends while the
         * loop goes on, so each instance must not start a pool and loop of its own.
         */
        private val cyclingExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    }
}
