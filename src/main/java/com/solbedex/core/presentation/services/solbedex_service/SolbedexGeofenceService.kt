/*
 * Runs a WorkManager job that tracks the device against stored geofences for about an hour. doWork
 * starts activity recognition and registers an in-app receiver, then holds the work open with a
 * delay loop. The receiver reacts to four actions: a first location, a new instance id, a
 * fence-refresh request and a new fence list. For each it recomputes the nearest border and inside
 * state, stores them and broadcasts them, or fetches fences again. Activity changes switch the
 * scanning interval and restart the GPS service. serviceState carries the receiver flag, attempt
 * count and mode flags shared by all these paths.
 */
package com.solbedex.core.presentation.services.solbedex_service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.solbedexGPSManagerPI
import com.updateInitLocationPI
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.di.UseCases
import com.solbedex.core.sendLog
import com.solbedex.core.sendLocalBroadcast
import com.solbedex.core.getFusedLocationRequest
import com.solbedex.core.startGPSService
import com.solbedex.core.data.managers.ActivityRecognitionManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.receiver.SolbedexGPSManager
import com.vividsolutions.jts.io.WKTReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SolbedexGeofenceService(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), ActivityRecognitionManager.ActivityStateListener {

    /**
     * Read on each use, so it sees the graph that init() sets up in a fresh process.
     */
    internal val useCases: UseCases?
        get() = SolbeDex.useCases
    /**
     * Lazy, so applicationContext is read only once the Worker has been constructed.
     */
    internal val mCtx: Context by lazy {
        applicationContext
    }

    /**
     * Kept so that doWork can wait on it and onStopped can cancel it; ending this job is what lets
     * teardown begin.
     */
    internal var lockWorkerJob: Job? = null


    fun log(msg: String) {
        Log.i("SolbedexServiceNew", msg)
    }

    /**
     * Cancelled in onStopped.
     */
    private var updateJob: Job? = null
    internal var workBroadcastReceiver: BroadcastReceiver? = null
    internal var mAlarmManager: AlarmManager? = null
    /**
     * Only set in init on pre-Lollipop devices, so on newer ones cancelGPSUpdate finds nothing to
     * cancel.
     */
    private var mGPSUpdateIntent: PendingIntent? = null
    /**
     * Shared by doWork, WorkReceiver and onStopped; isRegisterReceiver is how unregistering is
     * kept to a single call.
     */
    internal val serviceState = SolbedexServiceState()

    /**
     * Resets the counter, so the next getAttemptRetryInverval call returns the first retry
     * interval again.
     */
    internal fun clearAttempts() {
        serviceState.mAttempt = 0
    }

    /**
     * The registration, fence work, one-hour hold and teardown run on GlobalScope; doWork waits for
     * them, so the work stays running until the hold ends or onStopped cancels it.
     */
    override fun doWork(): Result {
        // Started before the coroutine, so state changes can already reach onActivityStateChanged
        // while setup runs.
        ActivityRecognitionManager.getInstance(mCtx)!!.startActivityRecognition(this)
        applicationContext.sendLog(
            "do work started"
        )
        // Order matters: the hold job starts first, stale active fences are cleared, the receiver
        // is registered, then init and onStart run before the wait on the hold.
        val work = GlobalScope.launch  {
            log("doWork Start")
            lockWorkerJob = lockWorker()
            useCases?.fencesStorageUseCases?.clearActiveFences?.invoke()
            Log.d("Test", "initial location - -1")
            log("doWork after join")

            // The flag stops a second registration of the same receiver if doWork runs again while
            // one is still registered.
            if (!serviceState.isRegisterReceiver) {
                workBroadcastReceiver = WorkReceiver()
                val workFilter = IntentFilter().apply {
                    addAction("BroadcastGeoInitLocation")
                    addAction("SOLBEDEX_NEW_INSTANCE_ID_NEW")
                    addAction("SOLBEDEX_NEW_FENCE_LIST_NEW")
                    addAction("SOLBEDEX_UPDATE_FENCES_NEW")
                }
                // From API 33, registerReceiver requires an export flag; NOT_EXPORTED means only
                // broadcasts from this app arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationContext.registerReceiver(
                        workBroadcastReceiver,
                        workFilter,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    applicationContext.registerReceiver(
                        workBroadcastReceiver,
                        workFilter
                    )
                }
                serviceState.isRegisterReceiver = true
            }
            log("doWork after receiver added")


            useCases?.let {
                log("doWork current solbedex fence - ${it.sharedPreferenceUseCases.getAllCurrentFencesAPI()}")
            }
            init()
            GlobalScope.async(Dispatchers.IO) {
                onStart()
            }.await()
            // Returns when the hold loop ends or when onStopped cancels it; both cases fall
            // through to the same teardown.
            lockWorkerJob?.join()

            // If onStopped has already unregistered, it cleared the flag, so the receiver is not
            // unregistered a second time.
            if (serviceState.isRegisterReceiver) {
                try {
                    workBroadcastReceiver?.let { applicationContext.unregisterReceiver(it) }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                serviceState.isRegisterReceiver = false
            }
            cancelGPSUpdate()
            log("doWork Destroy")
            applicationContext.sendLog(
                "do work destroyed"
            )
            SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback?.onStopped()
            // Activity recognition is stopped on the main thread.
            withContext(Dispatchers.Main) {
                ActivityRecognitionManager.getInstance(mCtx)!!.stopActivityRecognition()
            }
        }
        // Blocks the worker thread until setup, hold and teardown finish. Success is returned
        // whether the hold ran out or was cancelled.
        runBlocking { work.join() }
        return Result.success()
    }

    internal fun init() {
        // Reads settings through getInstance with !!, so settings must already exist before the
        // work runs.
        serviceState.mDevMode = SolbedexSettingsManager.getInstance(mCtx)!!.devMode

        if (!SolbeDex.isCreated()) {
            log("SolbeDex instance is not running. Creating now...")
            // The app key is also forced with !!, so a missing key throws here.
            SolbeDex.Builder(applicationContext, SolbedexSettingsManager.getInstance(mCtx)!!.appKey!!, null).build()
        }
        // A fresh process (boot, restart) has no dependency graph until it is set up here.
        if (SolbeDex.useCases == null) SolbeDex.setupSDK(applicationContext)
        log("Creating Job service...")
        log("Dev Mode is ON.")
        SolbedexSettingsManager.getInstance(mCtx)!!.GPSPriority = 2

        SolbedexDataManager.getInstance()
        val gpsManagerIntent: Intent
        // Only below Lollipop: the GPS manager intent is sent both as a normal and as a local
        // broadcast, and its PendingIntent is kept for cancelGPSUpdate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            gpsManagerIntent = Intent(this.mCtx, SolbedexGPSManager::class.java)
            mGPSUpdateIntent = solbedexGPSManagerPI(this.mCtx)
            this.mCtx.sendBroadcast(gpsManagerIntent)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(gpsManagerIntent)
        }

    }

    /**
     * Sets the fence-update flag. A location read is started only if no init location is stored
     * yet. That read ends in the BroadcastGeoInitLocation broadcast, which WorkReceiver handles.
     */
    internal fun updateFences() {
        serviceState.mFenceUpdate = true

        if (SolbedexDataStorage(applicationContext).initLocation == null) {
            readLocation()
        }

        log("Updating fences after ${(MIN_INTERVAL).toString()}s")
    }

    /**
     * Cancelling lockWorkerJob releases the join in doWork, so the normal teardown still runs
     * after this.
     */
    override fun onStopped() {
        updateJob?.cancel()
        lockWorkerJob?.cancel()
        workBroadcastReceiver?.let {
            applicationContext.unregisterReceiver(it)
            serviceState.isRegisterReceiver = false
        }
        super.onStopped()
    }

    // Keeps the work running for 60 one-minute intervals
    internal fun lockWorker() = GlobalScope.launch {
        repeat(workerTime) {
            delay(workerDelay)
        }
    }

    /**
     * Stores the fused location as the init location and then broadcasts BroadcastGeoInitLocation,
     * which leads to initLocationReceived.
     */
    internal fun readLocation() {
        applicationContext.getFusedLocationRequest(
            onLocationReceived = { location ->

                SolbedexDataStorage(applicationContext).initLocation = location
                Log.d("API", "LOCATION INIT - ${location}")

                applicationContext.sendLocalBroadcast(
                    "BroadcastGeoInitLocation"
                )
            }
        )

    }

    /**
     * Cancels only when both the PendingIntent and the AlarmManager are set; any exception is
     * logged and not rethrown.
     */
    internal fun cancelGPSUpdate() {
        log("Cancelling scheduled GPS update")

        try {
            mGPSUpdateIntent?.let { mAlarmManager?.cancel(it) }
        } catch (e: Exception) {
            log("Error cancelling GPS update")
        }

    }

    /**
     * The counter climbs to 3 and then stays there, so the index is 0, 1, 2, 2, …. For example,
     * attempt 0 becomes 1 and returns RETRY_INTERVALS[0]. A call at attempt 3 returns
     * RETRY_INTERVALS[2].
     */
    internal fun getAttemptRetryInverval(): Int {
        if (serviceState.mAttempt < 3) {
            serviceState.mAttempt = serviceState.mAttempt + 1
        }
        return RETRY_INTERVALS[serviceState.mAttempt - 1]
    }

    /**
     * Works out distance and inside state from the stored init location and fences, broadcasts
     * them, and then decides whether fences must be fetched again.
     */
    internal fun initLocationReceived() {
        Log.d("Test", "initial location - 2")
        val initLocation: Location? = SolbedexDataStorage(applicationContext).initLocation
        Log.d("SolbedexServiceNew", "initLocation - $initLocation")
        if (initLocation != null) {
            Log.d("Test", "initial location - 3")

            log("------- New INIT location = ${initLocation.latitude}, ${initLocation.longitude} -------")
            if (SolbedexDataStorage(applicationContext).getFences() != null) {
                Log.d("Test", "initial location - 4")
                // WKT points are written "x y", so longitude comes before latitude.
                val offlineData =
                    OfflineModeManager(mCtx).getCurrentEvents(
                        WKTReader().read(
                            "POINT("
                                    + initLocation.longitude
                                    + " "
                                    + initLocation.latitude
                                    + ")"
                        ),
                        SolbedexDataStorage(applicationContext).getFences()!!
                    )
                Log.d("API", "events - ${offlineData}")

                SolbedexDataStorage(applicationContext).minDistance = offlineData.nearestBorder.toString()
                SolbedexDataStorage(applicationContext).inside = offlineData.insideFence
                Log.d("API", "before distance sent")
                Log.d("Test", "initial location - 5")

                val intent = Intent()
                intent.action = "SOLBEDEX_NEW_DISTANCE_NEW"
                intent.putExtra("distance", "${offlineData.nearestBorder}")
                intent.putExtra("inside", offlineData.insideFence)
                // setPackage limits delivery of the distance broadcast to this app.
                intent.setPackage(mCtx.packageName)
                mCtx.sendBroadcast(intent)

                // lastFencesUpdate is compared in seconds. The fetch is skipped only if an update
                // exists, is at most 3600 s old, and the border is at most 1000 away. For example,
                // an update 1200 s ago with border 400 is skipped. An update 4000 s ago, or border
                // 1500, fetches again.
                if (SolbedexDataManager.getInstance()!!.lastFencesUpdate != 0L
                    && (System.currentTimeMillis() / 1000) - SolbedexDataManager.getInstance()!!.lastFencesUpdate <= 3600
                    && offlineData.nearestBorder <= 1000) {
                    Log.d("API", "We don't have to update fences")
                } else {
                    getLayerFences(
                        initLocation,
                        GEO_RADIUS
                    )
                }

            } else {
                // With no stored fences there is nothing to measure against, so fences are always
                // fetched.
                getLayerFences(
                    initLocation,
                    GEO_RADIUS
                )
            }
        } else if (serviceState.mDevMode) {
            log("initLocation or currentLocation are null, waiting for next GPS update...")
        }
    }

    /**
     * -1 is the value the idle state writes; here it is turned back into 10 before the GPS service
     * starts.
     */
    fun start() {
        Log.d("New service", "start called")
        if (SolbedexDataStorage(applicationContext).scanningInterval == -1L) {
            SolbedexDataStorage(applicationContext).scanningInterval = 10
        }

        applicationContext.startGPSService()
    }

    inner class WorkReceiver : BroadcastReceiver() {

        /**
         * Runs for actions registered in doWork; any other action is ignored.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            log("Received broadcast: $action")
            Log.d("Test", "initial location - 1" )
            when (action) {
                "BroadcastGeoInitLocation" -> {
                    // The wake-up alarm is set first, then the location is processed, then GPS
                    // scanning starts.
                    setWakeUpAlarm(MAX_INTERVAL)
                    initLocationReceived()
                    start()
                }
                "SOLBEDEX_NEW_INSTANCE_ID_NEW" -> {
                    context.sendLog(
                        "Instance id received"
                    )
                    Log.i("SolbedexServiceNew", "------- New instance id -------")
                    val settings = SolbedexSettingsManager.getInstance(mCtx)
                    val id = settings?.instanceId ?: ""
                    Log.d("SolbedexServiceNew", "Instance ID: $id")
                    // With no settings, the id becomes "" and installID 0, which still passes the
                    // check, so updateInstanceId is called.
                    val installID = SolbedexSettingsManager.getInstance(mCtx)?.installID ?: 0L

                    if (installID >= 0) {
                        updateInstanceId(id, installID)
                    }

                }
                "SOLBEDEX_UPDATE_FENCES_NEW" -> {
                    // If no init location is stored, updateFences starts a read, and the fetch
                    // happens later through BroadcastGeoInitLocation. Otherwise it happens at once
                    // with the stored location.
                    updateFences()
                    SolbedexDataStorage(applicationContext).initLocation?.let { getLayerFences(it, GEO_RADIUS) }
                }
                "SOLBEDEX_NEW_FENCE_LIST_NEW" -> {
                    Log.d("Test", "initial location - 9" )
                    // Same distance computation as initLocationReceived, but with no check on the
                    // location and no decision to refetch.
                    val location = SolbedexDataStorage(applicationContext).initLocation
                    val offlineData =
                        OfflineModeManager(mCtx).getCurrentEvents(
                            WKTReader().read(
                                "POINT("
                                        + location?.longitude
                                        + " "
                                        + location?.latitude
                                        + ")"
                            ),
                            SolbedexDataStorage(applicationContext).getFences()!!
                        )
                    Log.d("API", "events - ${offlineData}")

                    SolbedexDataStorage(applicationContext).minDistance = offlineData.nearestBorder.toString()
                    SolbedexDataStorage(applicationContext).inside = offlineData.insideFence

                    Log.d("API", "before distance sent")
                    Log.d("Test", "initial location - 10" )
                    val intent = Intent()
                    intent.action = "SOLBEDEX_NEW_DISTANCE_NEW"
                    intent.putExtra("distance", "${offlineData.nearestBorder}")

                    intent.putExtra("inside", offlineData.insideFence)
                    intent.setPackage(mCtx.packageName)
                    mCtx.sendBroadcast(intent)

                    context.sendLog(
                        "Fence list received. Distance - ${offlineData.nearestBorder}"
                    )

                }
                else -> {
                }

            }
        }
    }

    /**
     * Each recognised state records an action type and sends a SolbedexActionBasic broadcast.
     * Scanning and GPS only change for the idle state, or while the device is inside a fence.
     */
    override fun onActivityStateChanged(state: ActivityRecognitionManager.ActivityState?) {
        // State changes are ignored until SolbedexDataManager has an instance.
        if (SolbedexDataManager.getInstance() == null) return

        Log.d("API", "State changed to $state")
        when (state) {

            ActivityRecognitionManager.ActivityState.STATE_IDLE -> {
                // -1 marks the interval as unset; start() later turns it back into 10.
                SolbedexDataStorage(mCtx).scanningInterval = -1L
                SolbedexDataStorage(mCtx).setActionType(SolbedexDataStorage.STATE_IDLE)
                val intent = Intent()
                intent.action = "SolbedexActionBasic"
                intent.putExtra(
                    "SolbedexActionBasicContent",
                    SolbedexActionBasic("IDLE started", "IDLE started", "")
                )
                mCtx.sendBroadcast(intent)
            }

            ActivityRecognitionManager.ActivityState.STATE_WALKING -> {
                // Only inside a fence are the walking action type and a 10 s scan interval written
                // and GPS started. The broadcast below is sent either way.
                if (SolbedexDataStorage(mCtx).inside) {
                    SolbedexDataStorage(mCtx).setActionType(SolbedexDataStorage.STATE_WALKING)
                    SolbedexDataStorage(mCtx).scanningInterval = 10L
                    mCtx.startGPSService()
                }
                val intent = Intent()
                intent.action = "SolbedexActionBasic"
                intent.putExtra(
                    "SolbedexActionBasicContent",
                    SolbedexActionBasic("WALKING started", "WALKING started", "")
                )
                mCtx.sendBroadcast(intent)
            }
            ActivityRecognitionManager.ActivityState.STATE_MOVING -> {
                if (SolbedexDataStorage(mCtx).inside) {
                    SolbedexDataStorage(mCtx).scanningInterval = 10L
                    mCtx.startGPSService()
                }
                // Unlike WALKING, STATE_MOVE is written whether or not the device is inside a
                // fence.
                SolbedexDataStorage(mCtx).setActionType(SolbedexDataStorage.STATE_MOVE)
                val intent = Intent()
                intent.action = "SolbedexActionBasic"
                intent.putExtra(
                    "SolbedexActionBasicContent",
                    SolbedexActionBasic("MOVING started", "DRIVING, BICYCLING started", "")
                )
                mCtx.sendBroadcast(intent)
            }
            else -> {
            }
        }
    }

    /**
     * interval is in seconds. For example, 600 gives now plus 600000 ms. RTC_WAKEUP wakes the
     * device at that wall-clock time.
     */
    private fun setWakeUpAlarm(interval: Int) {
        val millisec = System.currentTimeMillis() + (interval * 1000)

        val alarmManager: AlarmManager = mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Setting an alarm with a matching PendingIntent replaces any earlier one, so repeated
        // init locations move the wake-up instead of stacking them.
        alarmManager[AlarmManager.RTC_WAKEUP, millisec] =
            createWakeUpPendingIntent()
    }




    private fun createWakeUpPendingIntent(): PendingIntent {
        return updateInitLocationPI(mCtx)
    }
}
