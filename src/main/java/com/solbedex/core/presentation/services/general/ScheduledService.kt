/*
 * Runs a subclass's action on a schedule whose interval, in seconds, comes from
 * SolbedexDataStorage. On each start command the interval decides the path. -1 cancels the wake-up
 * alarm. A value below Config.TIME_LIMIT_SEC runs action in a sleep loop on the service's
 * one-thread executor. Any larger value sets an RTC wake-up alarm that many seconds ahead, aimed
 * at GPSServiceWakeUpper, and runs action once.
 */
package com.solbedex.core.presentation.services.general

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import com.solbedex.Config
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.scheduledJobPending
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class ScheduledService : ForegroundService() {
    abstract fun action()

    val interval: Long
        get() {
            val sdk_storage = SolbedexDataStorage(this)
            return sdk_storage.scanningInterval
        }

    lateinit var executor: ExecutorService

    override fun onCreate() {
        super.onCreate()
        // There is one pool per instance with a single thread, so a second start while a loop runs
        // queues behind that loop.
        executor = Executors.newFixedThreadPool(1)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startProcess()
        return START_STICKY
    }

    protected fun startProcess() {
        val sdk_storage = SolbedexDataStorage(this)
        val interval = sdk_storage.scanningInterval
        Log.d("API new", "new interval - $interval")
        if (interval == -1L) {
            stopWakeUpAlarm()
        } else if (interval < Config.TIME_LIMIT_SEC) {
            executor.submit(Runnable {
                try {
                    startCycling()
                } catch (ex: BiggerIntervalException) {
                    // Inside the lambda, this is the service, so the interval is read fresh from
                    // storage rather than taken from the local.
                    setWakeUpAlarm(this.interval)
                }
            })
        } else {
            setWakeUpAlarm(interval)
            action()
        }
    }

    private fun startCycling(){
        // -1 or the service's destroy ends the loop after its current pass.
        while (interval != -1L && !executor.isShutdown) {
            action()
            TimeUnit.SECONDS.sleep(interval)
        }
    }

    override fun onDestroy() {
        // Takes no new loop and lets the running one end; a sticky restart starts a new pool and
        // loop from onCreate and onStartCommand.
        executor.shutdown()
        super.onDestroy()
    }

    private fun stopWakeUpAlarm() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(createWakeUpPendingIntent())
    }

    private fun setWakeUpAlarm(interval: Long) {
        // Seconds are turned into an absolute wall-clock time; for example, 600 gives now plus
        // 600,000 ms.
        val millisec = System.currentTimeMillis() + interval * 1000
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, millisec, createWakeUpPendingIntent())
    }

    private fun createWakeUpPendingIntent(): PendingIntent {
        val intent = Intent(this, GPSServiceWakeUpper::class.java)
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        // The !! throws if scheduledJobPending returns null. FLAG_INCLUDE_STOPPED_PACKAGES lets
        // the broadcast reach a stopped app.
        return scheduledJobPending(this, intent)!!
    }

}
