/*
 * Runs background geofence and beacon tracking as a WorkManager worker and reports fence events to
 * a server. init builds the GPS alarm PendingIntent and a one-second dwell timer, and onStart
 * fetches the AlarmManager, then requests an install ID or schedules a fence update. Location and
 * beacon broadcasts reach the inner WorkReceiver, which stores the fix and reruns handleFences.
 * handleFences measures each fence with JTS geometry and a haversine distance, picks entry, exit,
 * dwell or crossing triggers, and sends an observation. Events the server returns are confirmed
 * through confirmEvent, and calculateIntervalAndAccuracy derives the next interval from speed and
 * border distance. Every step shares this instance's mutable fields across the worker thread, the
 * Timer thread, the receiver and GlobalScope coroutines.
 */
package com.solbedex.trash

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.await
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexDistanceOp
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.di.UseCases
import com.solbedex.core.domain.model.service_classes.BeaconData
import com.solbedex.core.domain.model.service_classes.GPSData
import com.solbedex.core.presentation.services.solbedex_service.workerDelay
import com.solbedex.managers.ActivityRecognitionManager
import com.solbedex.managers.ActivityRecognitionManager.ActiviryStateListener
import com.solbedex.managers.ActivityRecognitionManager.ActivityState
import com.solbedex.managers.SolbedexBeaconManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.receiver.SolbedexGPSManager
import com.solbedex.services.NotificationSender
import com.solbedex.services.RecognitionEventUpdater
import com.solbedex.utils.UtilFunctions
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * A Worker that also receives activity recognition callbacks through ActiviryStateListener. The
 * worker thread, the dwell Timer thread, the broadcast receiver and GlobalScope coroutines on Main
 * and IO all read and write the fields below.
 */
class SolbedexService(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams), ActiviryStateListener {

    private val URL = "https://api.sdk-vendor.example"
    val TAG = "SolbedexService"

    /**
     * Tracking starts in the moving state, so isActivityMoving is true until a recognition
     * callback reports idle or handleFences calls setIdleState.
     */
    private var activityState = ActivityState.STATE_MOVING
    private var recognitionUpdateEvent = RecognitionEventUpdater()

    private val GEO_RADIUS = 10000
    /**
     * Metres from the stored init location. Once the current fix is farther than this,
     * calculateIntervalAndAccuracy clears the init location and forces MIN_INTERVAL.
     */
    private val OUT_ZONE_RADIUS = 2000

    /**
     * Retry delays in seconds for getInstallID, read through attemptRetryInverval. The first
     * failure waits 30, the second 180, and every later one 1800.
     */
    private val RETRY_INTERVALS = intArrayOf(30, 180, 1800)
    /**
     * MIN_INTERVAL and MAX_INTERVAL are the lower and upper bounds in seconds that
     * calculateIntervalAndAccuracy clamps to. MIN_INTERVAL is also the delay updateFences and the
     * location receiver use for the next GPS alarm.
     */
    private val MIN_INTERVAL = 5
    private val MAX_INTERVAL = 300
    /**
     * Metres from a beacon fence's location. Below this, handleFences starts beacon scanning, and
     * a matching beacon counts as inside.
     */
    private val BEACON_SCAN_RADIUS = 150

    /**
     * Speeds in metres per second. INITIAL_SPEED seeds the running average, and MIN_SPEED is its
     * floor, so the interval division never uses a divisor below 0.5.
     */
    private val INITIAL_SPEED = 28f
    private val MIN_SPEED = 0.5f
    private val SPEED_EPSILON = 0.0001f
    /**
     * Earth radius in metres, the equatorial WGS84 value, used as the sphere radius in the
     * haversine formula of calculateDistance.
     */
    private val EARTH_RADIUS = 6378137.0

    /**
     * When the nearest fence border is closer than this many metres, calculateIntervalAndAccuracy
     * requests GPS priority 2, otherwise priority 1.
     */
    private val NEAR_BORDER_DISTANCE = 500
    private val GPS_ACCURACY_OUTDOOR = 30
    /**
     * Fixes whose accuracy is this many metres or worse are not processed. The receiver counts
     * them as bad instead of running handleFences.
     */
    private val MIN_ACCURACY = 1000

    /**
     * Divisor applied to the travel time to the nearest border, so the next check comes at half
     * the estimated arrival time.
     */
    private val SENSITIVITY = 2f

    /**
     * Allows one interval recalculation per new location. The receiver sets it on each usable fix,
     * and calculateIntervalAndAccuracy clears it on entry, so repeated calls for the same fix do
     * nothing. It starts true so the first calculation runs.
     */
    private var mLocationUpdated = true
    /**
     * mBeaconScanning records whether the beacon service was started. mBeaconFirstScan holds back
     * observations from the moment scanning starts until a beacon update broadcast arrives.
     */
    private var mBeaconScanning = false
    private var mBeaconFirstScan = true
    var mDevMode = false
    private var mOfflineMode = false

    private var mHighAccuracyTried = false
    /**
     * Smallest border distance in metres from the last handleFences pass. Double.MAX_VALUE means
     * no fence contributed a distance.
     */
    private var mMinDist = 0.0
    /**
     * Running speed average in m/s. Each calculation halves the sum of the old average and the new
     * reading.
     */
    private var mAverageSpeed = INITIAL_SPEED
    /**
     * Set when the current pass crossed a line fence. The observation code then reports the
     * previous location first.
     */
    private var mLineCrossed = false
    private var mFenceUpdate = false
    /**
     * Last interval in seconds from calculateIntervalAndAccuracy. It is handed to
     * recognitionUpdateEvent.setScheduledTime.
     */
    private var mInterval = MIN_INTERVAL
    /**
     * Number of consecutive install ID failures, capped at 3. It is used as a 1-based index into
     * RETRY_INTERVALS.
     */
    private var mAttempt = 0

    /**
     * Lazy, so applicationContext is read on first use rather than while the Worker is
     * constructed.
     */
    private val mCtx: Context by lazy {
        applicationContext
    }
    /**
     * Built in init with request code 0 and the same explicit Intent each time. The set and cancel
     * calls in setGPSUpdate and cancelGPSUpdate therefore act on the same alarm.
     */
    private var mGPSUpdateIntent: PendingIntent? = null
    /**
     * The dwell timer and the task it runs every second. Both are replaced by init and cancelled
     * by onStopped and onDestroy.
     */
    private var mDwellTimer: Timer? = null
    private var mDwellTask: TimerTask? = null
    /**
     * Assigned in onStart. Before that, the ?. calls in setGPSUpdate and cancelGPSUpdate do
     * nothing.
     */
    private var mAlarmManager: AlarmManager? = null
    /**
     * Guards unregistering workBroadcastReceiver. Both unregister paths clear it, so a second stop
     * or destroy does not unregister again.
     */
    var isRegisterReceiver: Boolean = false

    /**
     * Grows by accuracyBadIntervalStep, 10, per bad fix up to accuracyBadIntervalMax, 200, and is
     * reset on a good fix.
     */
    private var accuracyBadInterval = 0
    private val accuracyBadIntervalStep = 10
    private val accuracyBadIntervalMax = 200
    /**
     * Consecutive fixes with accuracy at or above MIN_ACCURACY. Above changeToHightAccuracyCount,
     * that is from the fourth one on, GPS priority switches to 2.
     */
    private var accuracyBadCounter = 0
    private val changeToHightAccuracyCount = 3
    /**
     * Number of delay rounds lockWorker waits through.
     */
    private val workerTime = 60

    /**
     * Set only by checkRecognitionStatus. While false, recognition callbacks are ignored and
     * handleFences skips every recognition branch.
     */
    private var isCanUseActivityRecognitions = false

    /**
     * Read once when the worker is created. If it is null, each network path returns early without
     * a request.
     */
    internal val useCases: UseCases? = SolbeDex.getUseCases()

    /**
     * Callbacks pass through only when the recognition permission was granted. A move to
     * STATE_MOVING pushes a new update event, but only after the previous events have finished.
     */
    override fun onActivityStateChanged(state: ActivityState) {
        if (isCanUseActivityRecognitions) {
            when (state) {
                ActivityState.STATE_IDLE -> {
                    if (mDevMode) Log.i(TAG, "ActivityRecognitionManager event: Device is Idle")
                    setIdleState()
                }
                ActivityState.STATE_MOVING -> {
                    setMovingState()
                    if (mDevMode) Log.i(TAG, "ActivityRecognitionManager event: Device is Moving")

                    if (recognitionUpdateEvent.isEventsFinished()) recognitionUpdateEvent.pushUpdateEvent()
                }
                else -> {}
            }
        }
    }

    private fun isActivityMoving() = (activityState == ActivityState.STATE_MOVING)

    private fun setIdleState() {
        activityState = ActivityState.STATE_IDLE
    }

    private fun setMovingState() {
        activityState = ActivityState.STATE_MOVING
    }

    /**
     * Each bad fix raises the counter and then re-evaluates the GPS priority through
     * changeAccuracy.
     */
    private fun increaseAccuracyBadCounter() {
        accuracyBadCounter++
        changeAccuracy()
    }

    /**
     * A good fix resets the counter, which makes changeAccuracy request priority 1 again.
     */
    private fun resetAccuracyBadCounter() {
        accuracyBadCounter = 0
        changeAccuracy()
    }

    /**
     * Counters 0 to 3 select priority 1, and 4 or more select priority 2. For example, the fourth
     * bad fix in a row switches to priority 2.
     */
    private fun changeAccuracy() {
        if (accuracyBadCounter > changeToHightAccuracyCount)
            SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2)
        else SolbedexSettingsManager.getInstance(mCtx)
            .setGPSPriority(1)
    }

    /**
     * Steps the bad-accuracy interval by 10 and stops at the cap. The sequence is 10, 20, and so
     * on up to 200. At 200 the next value would be 210, which exceeds 200, so 200 is returned
     * again.
     */
    private fun calculateBadAccuracyUpdateTime():Int{
        val nextInterval = accuracyBadInterval + accuracyBadIntervalStep
        if(nextInterval <= accuracyBadIntervalMax)
            accuracyBadInterval = nextInterval
        return accuracyBadInterval
    }

    private fun resetBadAccuracyInterval(){
        accuracyBadInterval = 0
    }

    /**
     * Reads the ACTIVITY_RECOGNITION runtime permission and stores the result in
     * isCanUseActivityRecognitions. It has to run before the recognition paths in handleFences and
     * onActivityStateChanged can take effect.
     */
    fun checkRecognitionStatus() {
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            isCanUseActivityRecognitions =  true
        } else {
            if (mDevMode) Log.i(TAG, "WARNING! ACTIVITY_RECOGNITION permission not granted")
            isCanUseActivityRecognitions = false
        }
    }

    /**
     * Called by WorkManager when the work is stopped. It cancels both jobs and the dwell timer and
     * unregisters the receiver if registered, then defers to the base class.
     */
    override fun onStopped() {
        updateJob?.cancel()
        lockWorkerJob?.cancel()
        mDwellTimer?.cancel()
        if (isRegisterReceiver) workBroadcastReceiver?.let {
            applicationContext.unregisterReceiver(it)
            isRegisterReceiver = false
        }
        super.onStopped()
    }

    var lockWorkerJob: Job? = null

    /**
     * Launches a GlobalScope coroutine that logs the state of the unique work named TAG, then
     * returns success at once without waiting for that coroutine.
     */
    override fun doWork(): Result {
        GlobalScope.launch {
            check(TAG)
        }
        return Result.success()
    }

    var updateJob: Job? = null

    /**
     * Tears down tracking: unregisters the receiver, cancels the pending GPS alarm, stops beacon
     * scanning if it is running, and cancels the dwell timer. The Worker itself is not stopped
     * here.
     */
    fun onDestroy() {
        Log.d("API", "Start destroying")
        if (isRegisterReceiver) {
            workBroadcastReceiver?.let {
                applicationContext.unregisterReceiver(it)
            }
            isRegisterReceiver = false
        }
        cancelGPSUpdate()
        cancelBeaconUpdate()
        mDwellTimer?.cancel()
    }

    /**
     * Suspends on the WorkManager query for unique work under workName. Only a single match is
     * reported as alive or dead; zero or several matches are logged as notFound.
     */
    suspend fun check(workName: String) {
        Log.i(TAG, workName + ".check")
        val workManager = WorkManager.getInstance(mCtx)
        val workInfos = workManager.getWorkInfosForUniqueWork(workName).await()

        if (workInfos.size == 1) {
            val workInfo = workInfos[0]
            Log.i(TAG, "workInfo.state=" + workInfo.state + ", id=" + workInfo.id)
            when (workInfo.state) {
                WorkInfo.State.BLOCKED, WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING -> Log.i(
                    TAG,
                    "isAlive"
                )
                WorkInfo.State.CANCELLED, WorkInfo.State.FAILED, WorkInfo.State.SUCCEEDED -> Log.i(
                    TAG,
                    "isDead"
                )
            }
        } else {
            Log.i(TAG, "notFound")
        }
    }

    /**
     * Reads dev and offline mode, creates the SolbeDex instance from the stored app key if none
     * exists, sets GPS priority 2 and builds the alarm PendingIntent. It then restarts the
     * per-second dwell timer.
     */
    fun init() {
        mDevMode = SolbedexSettingsManager.getInstance(mCtx).devMode
        mOfflineMode = SolbedexSettingsManager.getInstance(mCtx).offlineMode

        // If the SolbeDex instance is missing, it is built here from the stored app key so the
        // rest of the pipeline has an instance to work with.
        if (!SolbeDex.isCreated()) {
            if (mDevMode) Log.i(TAG, "SolbeDex instance is not running. Creating now...")
            val appKey = SolbedexSettingsManager.getInstance(mCtx).appKey
            SolbeDex.Builder(applicationContext, appKey, null).build()
        }
        if (mDevMode) Log.i(TAG, "Creating Job service...")
        if (mDevMode) Log.i(TAG, "Dev Mode is ON.")
        if (mDevMode && mOfflineMode) Log.i(TAG, "Offline Mode is ON.")

        SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2)
        SolbedexDataManager.getInstance()
        // The PendingIntent is needed on every API level; only the immediate broadcasts are
        // limited to pre-Lollipop devices.
        val gpsUpdateIntent = Intent(mCtx, SolbedexGPSManager::class.java)
        // From Android 12 (S) on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added there. FLAG_UPDATE_CURRENT keeps a single intent that is refreshed in place.
        mGPSUpdateIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getBroadcast(
                mCtx,
                0,
                gpsUpdateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        else PendingIntent.getBroadcast(
            mCtx,
            0,
            gpsUpdateIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCtx.sendBroadcast(gpsUpdateIntent)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(gpsUpdateIntent)
        }

        // Every second from one second after init, the fences are reloaded from storage and update
        // is called on each. A null fence list makes the tick do nothing.
        mDwellTask = object : TimerTask() {
            override fun run() {
                val fences = SolbedexDataStorage(applicationContext).fences

                if (fences != null) for (fence in fences) fence.update()
            }
        }

        // The old timer is cancelled first, so calling init again leaves only one dwell timer
        // running.
        mDwellTimer?.cancel()
        mDwellTimer = Timer()
        mDwellTimer?.schedule(mDwellTask, 1000, 1000)
    }

    /**
     * Must follow init. The AlarmManager is fetched before installDevice, because installDevice
     * can reach setGPSUpdate through updateFences. GPS and Bluetooth LE availability are only
     * logged. Below API 18, a BLE_ERROR is reported through serviceCallback when one is set.
     * onStarted fires after installDevice returns, even if an install ID request is still running.
     */
    fun onStart() {
        mAlarmManager = mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (mDevMode) Log.i(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT)
        if (!UtilFunctions.checkGPSAvailability(mCtx) && mDevMode) Log.i(
            TAG,
            "GPS is not enabled!"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!UtilFunctions.checkBlueToothLEAvailability(mCtx) && mDevMode) Log.i(
                TAG,
                "Bluetooth is not enabled!"
            )
        } else {
            if (mDevMode) Log.i(TAG, "Your phone is not compatible with Bluetooth LE")
            if (SolbedexSettingsManager.getInstance(
                    mCtx
                )
                    .serviceCallback != null
            ) {
                SolbedexSettingsManager.getInstance(mCtx).serviceCallback
                    .onError(
                        SolbedexError(
                            SolbedexError.SolbedexErrorCode.BLE_ERROR,
                            "BLE is not supported"
                        )
                    )
            }
        }
        installDevice()
        if (SolbedexSettingsManager.getInstance(mCtx)
                .serviceCallback != null
        ) SolbedexSettingsManager.getInstance(mCtx).serviceCallback
            .onStarted()
    }

    /**
     * With an empty app key, nothing further happens. A negative stored installID means no ID has
     * been obtained yet, so one is requested. Otherwise a fence update is scheduled straight away.
     */
    private fun installDevice() {
        val appKey = SolbedexSettingsManager.getInstance(mCtx).appKey
        val instanceId = SolbedexSettingsManager.getInstance(mCtx).instanceId
        if (appKey.isEmpty()) {
            if (mDevMode) Log.i(TAG, "You haven't set your application key...")
        } else {
            if (SolbedexSettingsManager.getInstance(
                    mCtx
                )
                    .installID < 0
            ) {
                if (mDevMode) Log.i(TAG, "Install ID is not set")
                getInstallID(appKey, instanceId)
            } else {
                if (mDevMode) Log.i(TAG, "Install ID is set")
                updateFences()
            }
        }
    }

    /**
     * Arms the GPS alarm MIN_INTERVAL, 5 seconds, from now. The label 7 only appears in the log.
     */
    private fun updateFences() {
        mFenceUpdate = true
        setGPSUpdate(MIN_INTERVAL, 7)
        if (mDevMode) Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s")
    }

    /**
     * Requests an install ID. On success it stores the ID, resets the retry backoff and schedules
     * a fence update. A null body, a non-success HTTP code, a failed call or no connection retries
     * after the backoff delay.
     */
    fun getInstallID(appKey: String, instanceId: String) {
        if (mDevMode) Log.i(TAG, "Getting Install ID...")
        // Without a connection, no request is made. The retry delay is still taken from the
        // backoff, so offline waits also advance the 30, 180, 1800 sequence.
        if (UtilFunctions.checkInternetConnection(mCtx)) {
            if (mDevMode) {
                Log.i(TAG, "appKey:$appKey")
                Log.i(TAG, "instanceId:$instanceId")
                Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER)
                Log.d(TAG, "Build.MODEL:" + Build.MODEL)
                Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemorySize(mCtx))
                Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + Build.VERSION.SDK_INT)
            }
            // Each retry calls getInstallID again, which launches a fresh coroutine. The chain
            // continues until a success, or until useCases is found null.
            GlobalScope.launch {
                // A null useCases ends the attempt without scheduling a retry.
                useCases ?: return@launch

                // A failed call (no connection, timeout) ends like an unsuccessful answer.
                val response = try {
                    useCases.networkUseCases.getInstallID.invoke(
                        appKey,
                        instanceId,
                        Build.MANUFACTURER,
                        Build.MODEL,
                        UtilFunctions.getTotalMemorySize(mCtx),
                        Build.VERSION.SDK_INT
                    )
                } catch (e: Exception) {
                    null
                }

                if (response != null && response.isSuccessful) {
                    if (mDevMode) Log.i(TAG, "Getting install ID is successful!")
                    val decodedResponse = response.body()
                    if (decodedResponse != null) {
                        val installID = decodedResponse.id
                        SolbedexSettingsManager.getInstance(mCtx).installID = installID
                        if (mDevMode) Log.d(TAG, "Install ID - $installID")
                        // Success resets the backoff, so a later failure starts again at 30
                        // seconds.
                        clearAttempts()
                        updateFences()
                    } else {
                        if (mDevMode) Log.i(
                            TAG,
                            "Getting Install ID has failed - Response body is null!"
                        )
                        // Read once into a local, because every read of attemptRetryInverval
                        // advances the backoff.
                        val retryInterval = attemptRetryInverval
                        if (mDevMode) Log.i(
                            TAG,
                            "Getting Install ID after $retryInterval seconds"
                        )
                        delay((retryInterval * 1000).toLong())
                        getInstallID(appKey, instanceId)
                    }
                } else {
                    if (mDevMode) Log.i(TAG, "Getting Install ID has failed!")
                    if (mDevMode) Log.i(TAG, "Error code:" + response?.code())
                    val retryInterval = attemptRetryInverval
                    if (mDevMode) Log.i(TAG, "Getting Install ID after $retryInterval seconds")
                    delay((retryInterval * 1000).toLong())
                    getInstallID(appKey, instanceId)
                }
            }
        } else {
            if (mDevMode) Log.i(TAG, "No internet connection!")
            val retryInterval = attemptRetryInverval
            if (mDevMode) Log.i(TAG, "Getting Install ID after $retryInterval seconds")
            // The Deferred is never awaited. The coroutine only waits out the delay and then
            // starts the next attempt.
            GlobalScope.async {
                delay((retryInterval * 1000).toLong())
                getInstallID(appKey, instanceId)
            }
        }
    }

    /**
     * Makes a single attempt with no retry. A response without a body is only logged, and without
     * a connection no request is sent.
     */
    private fun updateInstanceId(instanceId: String, installId: Long) {
        if (mDevMode) Log.i(TAG, "Updating Instance ID...")
        if (UtilFunctions.checkInternetConnection(mCtx)) {

            GlobalScope.launch {
                useCases ?: return@launch

                val response =
                    useCases.networkUseCases.updateInstanceId.invoke(
                        installId,
                        instanceId,
                        UtilFunctions.getTotalMemorySize(mCtx)
                    )

                if (response.body() != null) {
                    val decodedResponse = response.body()
                    if (mDevMode) {
                        Log.i(TAG, "Updating Instance ID has succeeded!")
                        Log.d(TAG, decodedResponse?.id?.toString() ?: "")
                    }
                } else {
                    if (mDevMode) Log.i(
                        TAG,
                        "Updating Instance ID has failed - Response body is null!"
                    )
                }
            }
        } else {
            if (mDevMode) Log.i(TAG, "No internet connection!")
        }
    }

    /**
     * Reading this property has a side effect: it increments mAttempt until 3, then indexes
     * RETRY_INTERVALS. Successive reads return 30, 180, 1800, 1800 and so on until clearAttempts.
     */
    val attemptRetryInverval: Int
        get() {
            if (mAttempt < 3) mAttempt++
            return RETRY_INTERVALS[mAttempt - 1]
        }

    /**
     * Resets the backoff so the next attemptRetryInverval read returns 30 again.
     */
    fun clearAttempts() {
        mAttempt = 0
    }

    /**
     * Arms the first GPS alarm one second from now, with label 5.
     */
    fun initTracking() {
        if (mDevMode) Log.i(TAG, "Initialising tracking services...")
        setGPSUpdate(1, 5)
    }

    /**
     * Runs currentApi when the device SDK is at least minimumApi, otherwise deprecatedApi. The
     * lambda's result is discarded.
     */
    fun <T>runWithDifferenseApi(
        minimumApi: Int, currentApi: () -> T,
        deprecatedApi: () -> T
    ) {
        if (Build.VERSION.SDK_INT >= minimumApi) currentApi()
        else deprecatedApi()
    }

    /**
     * Cancels any pending GPS alarm and sets a single RTC_WAKEUP alarm newTimeoutSeconds from the
     * wall clock. Because the same PendingIntent is reused, at most one GPS alarm is pending. For
     * example, 5 at 12:00:00 fires the broadcast at about 12:00:05. Both API branches do the same
     * thing.
     */
    private fun setGPSUpdate(newTimeoutSeconds: Int, label: Int) {
        if (mDevMode) Log.d(
            TAG,
            "Starting GPS update after " + newTimeoutSeconds + " sec, label " + label
        )
        runWithDifferenseApi(
            Build.VERSION_CODES.LOLLIPOP, {
                cancelGPSUpdate()
                val cal = Calendar.getInstance()
                cal.add(Calendar.SECOND, newTimeoutSeconds)
                mAlarmManager?.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mGPSUpdateIntent)
            }, {
                cancelGPSUpdate()
                val cal = Calendar.getInstance()
                cal.add(Calendar.SECOND, newTimeoutSeconds)
                mAlarmManager
                    ?.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mGPSUpdateIntent)
            }
        )
    }

    /**
     * Removes the pending GPS alarm if the AlarmManager is set. Exceptions are swallowed, so
     * teardown continues either way.
     */
    private fun cancelGPSUpdate() {
        if (mDevMode) Log.d(TAG, "Cancelling scheduled GPS update")
        try {
            mAlarmManager?.cancel(mGPSUpdateIntent)
        } catch (e: Exception) {
            if (mDevMode) Log.d(TAG, "Error cancelling GPS update")
        }
    }

    /**
     * Acts only while scanning. It re-arms mBeaconFirstScan so the next trigger can send at once,
     * stops the beacon service, stores the non-scanning state and broadcasts it.
     */
    private fun cancelBeaconUpdate() {
        if (mBeaconScanning) {
            mBeaconScanning = false
            mBeaconFirstScan = true
            if (mDevMode) Log.d(TAG, "Cancelling beacon update")
            mCtx.stopService(Intent(mCtx, SolbedexBeaconManager::class.java))
            SolbedexDataStorage(applicationContext).setScanning(
                false
            )
            val scanIntent = Intent()
            scanIntent.action = "SOLBEDEX_BEACON_SCAN_NEW"
            scanIntent.putExtra("scanning", false)
            mCtx.sendBroadcast(scanIntent)
        }
    }

    /**
     * Evaluates every stored fence against the current location. It updates the nearest-border
     * distance and the inside flag, starts or stops beacon scanning and activity recognition, and
     * sends one observation when something triggered. Otherwise it refreshes the interval. Three
     * paths end early: offline mode, the no-location or no-fence case, and a sent observation.
     */
    suspend fun handleFences() {
        // Cleared on every pass. The fence loop sets it again when an exit event's fence contains
        // the device.
        hasExitEvent = false
        // Every read builds a new SolbedexDataStorage, and the fences and beacons are a snapshot
        // taken at the start of this pass.
        val cur_location: Location? = SolbedexDataStorage(applicationContext).currentLocation
        val prev_location: Location? = SolbedexDataStorage(applicationContext).previousLocation
        var location_point: Geometry? = null
        val fences = SolbedexDataStorage(applicationContext).fences
        val beacons = SolbedexDataStorage(applicationContext).beacons
        // Reset so fences skipped in this pass leave no stale distance behind. If the pass returns
        // before the loop ends, mMinDist stays at MAX_VALUE.
        mMinDist = Double.MAX_VALUE
        mLineCrossed = false
        var triggered_event = false
        var inside_fence = false
        var inside_beacon_scan = false
        var activity_recognition_use = false
        if (mDevMode) Log.i(TAG, "Handling fences...")
        // WKT takes longitude first. A null current location produces text the reader rejects,
        // which leaves location_point null and sends control to the no-location branch.
        var location_text =
            "POINT (" + cur_location?.longitude + " " + cur_location?.latitude + ")"
        val wkt = WKTReader()
        try {
            location_point = wkt.read(location_text)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        if (mDevMode) {
            if (fences != null) {
                Log.i(TAG, "Number of fences to handle: " + fences.size)
                Log.d(TAG, "fences - $fences")
            } else {
                if (mDevMode) Log.i(TAG, "Number of fences is null ")
            }
        }

        // The main path needs a parsed location and at least one fence. Anything else goes to the
        // final else, which stops beacon scanning and returns.
        if (location_point != null && fences != null && fences.size > 0) {
            var min_dist = Double.MAX_VALUE
            var dist_fence_border = 0.0
            // Offline mode hands all fence work to OfflineModeManager, sends a crossing event only
            // for a positive lineCrossedId, and sends each returned event. It returns before the
            // distance broadcast and before any interval calculation.
            if (mOfflineMode) {
                val offlineModeManager =
                    OfflineModeManager(mCtx)
                val resOffline = offlineModeManager.getCurrentEvents(location_point, fences)
                offlineModeManager.notifyNearest(resOffline)
                if (mDevMode) Log.d(TAG, "offline res - $resOffline")
                if (resOffline.lineCrossedId > 0) {
                    NotificationSender.sendLineCrossedEvent(mCtx, resOffline.lineCrossedId)
                    if (mDevMode) Log.d(TAG, "LineCrossed event sent!")
                    Log.d("EventSolbedex", "Crossed line Solbedex Fence")
                }
                if (resOffline.insideBeaconScan) startBeaconUpdate() else cancelBeaconUpdate()
                for (event in resOffline.events) {
                    NotificationSender.sendTriggeredOfflineEvent(mCtx, event)
                }
                return
            }
            for (fence in fences) {
                if (mDevMode) Log.d(TAG, "Fence - $fence")
                if (mDevMode) Log.d(TAG, "    States:")
                if (mDevMode) Log.d(TAG, "        Entered - " + fence.inside)
                // The raw metres from the fence geometry to the fix come from calculateDistance.
                // For a polygon the value is already negative inside. For a point fence it is the
                // distance to the centre until the radius is subtracted below.
                dist_fence_border = calculateDistance(fence.location, location_point)
                var active_events = false
                for (event in fence.events) {
                    if (mDevMode) Log.d(
                        TAG,
                        "        Event - id(" + event.id + ") type(" + event.type + ") active(" + event.isActive + ")"
                    )
                    if (event.isActive) active_events = true
                    // Marks that some fence owns an "exit" event while the raw distance minus
                    // radius is not positive. For point fences that means the device is inside.
                    // The flag selects the recognition path.
                    if ("exit" == event.type && 0 >= dist_fence_border - fence.radius) {
                        hasExitEvent = true
                    }
                }
                // A fence without an active event is skipped completely and does not count toward
                // min_dist.
                if (!active_events) {
                    Log.d(TAG, "There are no active events for this fence! Skipping it...")
                } else {
                    if (fence.type == "point" || fence.type == "polygon") {
                        if ("point" == fence.type) {
                            // Turns centre distance into border distance. With a 100 m radius, 120
                            // m from the centre gives 20 (outside), and 80 m gives -20 (inside).
                            dist_fence_border -= fence.radius.toDouble()
                        }
                        if (mDevMode) Log.d(
                            TAG,
                            "Distance to " + fence.name + " zone = " + dist_fence_border
                        )
                        // Inside the border: a fence not yet marked inside triggers an entry. A
                        // fence already inside with no active dwell events asks for activity
                        // recognition instead. A dwelled flag triggers a dwell either way.
                        if (dist_fence_border <= 0.0) {
                            if (!fence.inside) {
                                triggered_event = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Entered " + fence.name + " ======"
                                )
                                Log.d("EventSolbedex", "Enter to Solbedex Fence " + fence.name)
                            } else if (!fence.hasActiveDwellEvents()) {
                                activity_recognition_use = true
                            }
                            if (fence.dwelled) {
                                triggered_event = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Dwelled " + fence.name + " ======"
                                )
                            }
                            inside_fence = true
                            // Inside distances become positive, so min_dist measures how far the
                            // border is in either direction. For example, -20 becomes 20.
                            dist_fence_border = abs(dist_fence_border)
                        } else {
                            if (fence.inside) {
                                // An exit needs the fix to be outside by more than its accuracy.
                                // At 40 m outside, accuracy 25 m triggers (40 - 25 = 15 > 0),
                                // while 50 m does not. cur_location is non-null here, because a
                                // null location never parses into location_point.
                                if (dist_fence_border - cur_location?.accuracy!! > 0) {
                                    triggered_event = true
                                    if (mDevMode) Log.d(
                                        TAG,
                                        "====== Triggered event: Exited " + fence.name + " ======"
                                    )
                                    Log.d("EventSolbedex", "Exit from Solbedex Fence " + fence.name)
                                }
                            }
                        }
                    } else if (fence.type == "line") {
                        if (mDevMode) Log.d(
                            TAG,
                            "Distance to " + fence.name + " zone = " + dist_fence_border
                        )
                        var line_path: Geometry? = null
                        // The path runs from the previous fix to the current one. A missing
                        // previous location produces text the reader rejects, so line_path stays
                        // null and no crossing is tested.
                        location_text = "LINESTRING (" + prev_location?.longitude + " " + prev_location?.latitude + ", " +
                                cur_location?.longitude + " " + cur_location?.latitude + ")"
                        try {
                            line_path = wkt.read(location_text)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                        if (line_path != null) {
                            val location = fence.location
                            // A crossing is any intersection between the fence line and the path
                            // segment, touching included.
                            if (crossingLines(location!!, line_path)) {
                                triggered_event = true
                                mLineCrossed = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Crossing " + fence.name + " ======"
                                )
                                Log.d("EventSolbedex", "Crossed line Solbedex Fence " + fence.name)
                            }
                        }
                    } else {
                        // Every fence type other than point, polygon and line is cast to a beacon
                        // fence.
                        val beacon_fence = fence as SolbedexFenceBeacon
                        if (mDevMode) Log.d(TAG, "        Proximity: " + beacon_fence.proximity)
                        if (dist_fence_border < BEACON_SCAN_RADIUS && !inside_beacon_scan) {
                            inside_beacon_scan = true
                        }
                        var foundBeacon: SolbedexBeacon? = null
                        // The first stored beacon whose major equals the fence's major and whose
                        // minor equals minor_2, compared as floats, is the match.
                        if (beacons != null) for (beacon in beacons) {
                            if (beacon != null && beacon_fence.major == beacon.major &&
                                beacon_fence.minor_2.toFloat() == beacon.minor.toFloat()
                            ) {
                                foundBeacon = beacon
                                break
                            }
                        }
                        // Inside needs three things: a matching beacon, a proximity at least as
                        // close as the fence's setting, and a location within BEACON_SCAN_RADIUS.
                        // For example, a beacon at immediate satisfies a fence set to near.
                        if (foundBeacon != null && proximityLessOrEquals(
                                foundBeacon.proximity,
                                beacon_fence.proximity
                            ) && dist_fence_border < BEACON_SCAN_RADIUS
                        ) {
                            if (!beacon_fence.inside) {
                                triggered_event = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Entered " + fence.name + "(" + beacon_fence.proximity + ") ======"
                                )
                            }
                            if (beacon_fence.dwelled) {
                                triggered_event = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Dwelled " + fence.name + "(" + beacon_fence.proximity + ") ======"
                                )
                            }
                            inside_fence = true
                        } else {
                            if (beacon_fence.inside) {
                                triggered_event = true
                                if (mDevMode) Log.d(
                                    TAG,
                                    "====== Triggered event: Exited " + fence.name + "(" + beacon_fence.proximity + ") ======"
                                )
                            }
                        }
                    }
                    // For line and beacon fences, the raw distance is compared unchanged. For
                    // point and polygon fences, the border distance is used.
                    if (dist_fence_border < min_dist) min_dist = dist_fence_border
                }
            }
            mMinDist = min_dist
            var distance = "N/A"
            // "N/A" is stored and broadcast when no fence contributed a distance, so min_dist is
            // still MAX_VALUE.
            if (mMinDist < Double.MAX_VALUE / 2) {
                distance =
                    Math.round(mMinDist).toString()
            }
            // The nearest distance and inside flag are stored and broadcast on each pass that
            // reaches the fence loop, whether or not anything triggered.
            SolbedexDataStorage(applicationContext)
                .setMinDistance(distance)
            SolbedexDataStorage(applicationContext)
                .setInside(inside_fence)
            val distanceIntent = Intent()
            distanceIntent.action = "SOLBEDEX_NEW_DISTANCE_NEW"
            distanceIntent.putExtra("distance", distance)
            distanceIntent.putExtra("inside", inside_fence)
            mCtx.sendBroadcast(distanceIntent)

            // Recognition runs while some fence the device is already inside has no active dwell
            // events. Otherwise recognition stops and the state drops to idle.
            if (isCanUseActivityRecognitions) {
                if (activity_recognition_use) {
                    if (mDevMode) Log.d(TAG, "Listen activity recognition usage")
                    ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this)
                } else {
                    if (mDevMode) Log.d(TAG, "Stop activity recognition usage")
                    ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition()
                    setIdleState()
                }
            }

            if (inside_beacon_scan) {
                startBeaconUpdate()
            } else {
                cancelBeaconUpdate()
            }
            // Observations are held back while a beacon scan has just started. startBeaconUpdate
            // clears mBeaconFirstScan, and the "BroadcastBeaconUpdate" receiver sets it again
            // before rerunning this method. The observation therefore goes out only once beacon
            // results exist, and never in the same call that started scanning.
            if (triggered_event && mBeaconFirstScan) {
                // Every non-null stored beacon goes into the observation alongside the chosen
                // location.
                val beacondata =
                    ArrayList<BeaconData>()
                val gpsdata: GPSData
                // For a line crossing, the observation reports the previous location, the start of
                // the crossed segment. The current location follows as a separate observation.
                if (!mLineCrossed) {
                    if (mDevMode) Log.d(
                        TAG,
                        "Location: " + cur_location?.latitude + ", " + cur_location?.longitude
                    )
                    gpsdata = GPSData(
                        cur_location?.latitude ?: 0.0,
                        cur_location?.longitude ?: 0.0,
                        cur_location?.accuracy ?: 0f
                    )
                } else {
                    if (mDevMode) Log.d(
                        TAG,
                        "Location: " + prev_location?.latitude + ", " + prev_location?.longitude
                    )
                    gpsdata = GPSData(
                        prev_location?.latitude ?: 0.0,
                        prev_location?.longitude ?: 0.0,
                        prev_location?.accuracy ?: 0f
                    )
                }
                if (beacons != null) {
                    for (beacon in beacons) {
                        if (mDevMode) Log.d(
                            TAG,
                            "Beacon: " + beacon?.uuid + " - Major: " + beacon?.major + " - Minor: " + beacon?.minor +
                                    " - Proximity: " + beacon?.proximity + " - TxPower: " + beacon?.txPower +
                                    " - RSSI: " + beacon?.rssi
                        )
                        if (beacon != null) {
                            beacondata.add(
                                BeaconData(
                                    beacon.uuid, beacon.major, beacon.minor, beacon.proximity,
                                    beacon.txPower, beacon.rssi
                                )
                            )
                        }
                    }
                }
                // The current tags are read once, so the first send, the retry and the
                // line-crossing send carry the same tags.
                val curTags = SolbedexSettingsManager.getInstance(mCtx).tags

                // Written inside the IO coroutine and read only after join, so the check below
                // sees the final value.
                var isObservationSent = false

                // handleFences suspends until this job finishes. The observation gets a first try
                // plus one retry.
                val sendObservationJob = GlobalScope.launch(Dispatchers.IO) {
                    if (mDevMode) Log.i(TAG, "Start sending Observation!")

                    isObservationSent = sendObservation(gpsdata, curTags, beacondata.toTypedArray())
                    if (mDevMode) Log.d(TAG, "Observation sent result - $isObservationSent!")

                    if (!isObservationSent) {
                        if (mDevMode) Log.d(TAG, "Observation result is false, resend...")
                        isObservationSent =
                            sendObservation(gpsdata, curTags, beacondata.toTypedArray())
                        if (mDevMode) Log.d(TAG, "Resend observation result - $isObservationSent!")
                    }

                    if (mDevMode) Log.i(TAG, "Observation status - $isObservationSent!")

                    // After a crossing, a second observation carries the current fix. Its result
                    // does not change isObservationSent.
                    if (mLineCrossed) {
                        val gpsCurrentData = GPSData(
                            cur_location?.latitude ?: 0.0,
                            cur_location?.longitude ?: 0.0,
                            cur_location?.accuracy ?: 0f
                        )
                        val isSendedLineCrossCurrent =
                            sendObservation(gpsCurrentData, curTags, beacondata.toTypedArray())
                        if (mDevMode) Log.d(
                            TAG,
                            "Observation LineCrossed current location sent status - $isSendedLineCrossCurrent!"
                        )
                    }

                    // After a successful send, the interval is recomputed unless recognition is
                    // allowed, requested in this pass and the device is moving. In that case the
                    // recognition events drive the next update.
                    if (isObservationSent) {
                        if (!isCanUseActivityRecognitions ||
                            !activity_recognition_use ||
                            !isActivityMoving()
                        ) {
                            if (mDevMode) Log.d(
                                TAG,
                                "Observation sent. Calculate interval and set a new gps update"
                            )
                            calculateIntervalAndAccuracy()
                        } else {
                            Log.i(TAG, "Device using activity recognition. Waiting events...")
                        }
                    }

                }

                sendObservationJob.join()

                // A sent observation ends the pass. A failed one falls through to the final block,
                // which recomputes the interval.
                if (isObservationSent) return
            }
        } else {
            // Reached without a parsable location or without fences. The interval is refreshed
            // only while recognition reports movement and the update event is waiting. The method
            // then returns before the final block.
            cancelBeaconUpdate()
            if (mDevMode) Log.d(TAG, "Is device moving? " + isActivityMoving())
            if (isCanUseActivityRecognitions && isActivityMoving()) {
                if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                    calculateIntervalAndAccuracy()
                    recognitionUpdateEvent.setScheduledTime(mInterval)
                }
            } else {
                if (mDevMode) Log.i(
                    TAG,
                    "Device is idle too long inside a fence, decreasing measurement interval for GPS update"
                )
            }
            return
        }

        // Runs when nothing triggered, when a trigger was held back for a beacon scan, or when
        // sending failed. It waits on recognition if an exit event's fence contains the device and
        // recognition was requested. Otherwise it recomputes the interval directly.
        if (isCanUseActivityRecognitions && hasExitEvent && activity_recognition_use) {
            ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this)
            Log.i(TAG, "Device using activity recognition. Waiting for recognition events...")
            if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                calculateIntervalAndAccuracy()
                recognitionUpdateEvent.setScheduledTime(mInterval)
            }
            // Resets the trigger counter on the recognition path.
            trigerEventTime = 0
        } else {
            Log.d(TAG, "Event_triggered " + triggered_event + " hasExitEvent " + hasExitEvent)
            // Adds 20 per pass while the result stays within 60: 0, 20, 40, 60, then it stays at
            // 60.
            if (trigerEventTime + trigerEventStep <= trigerEventMaxTime) {
                trigerEventTime += trigerEventStep
            }
            // Only updates mInterval and the GPS priority. The next alarm itself is armed by the
            // location receiver.
            calculateIntervalAndAccuracy()
            Log.d(
                TAG,
                "Request gps update. Cur_location have speed " + cur_location?.speed +
                        " meters/second. Interval " + mInterval + " sec."
            )
            recognitionUpdateEvent.clear()
        }
    }

    /**
     * Unregistered by onStopped and onDestroy when isRegisterReceiver is set.
     */
    var workBroadcastReceiver: BroadcastReceiver? = null
    var hasExitEvent = false

    var trigerEventTime = 0
    var trigerEventStep = 20
    val trigerEventMaxTime = 60


    /**
     * Sends one observation while holding a partial wake lock, and returns true only for a
     * successful HTTP response with a body. A failed response, a missing body, an exception or a
     * null useCases returns false. Every returned event is confirmed, and events that carry data
     * raise a notification outside silence time.
     */
    suspend fun sendObservation(
        gpsdata: GPSData,
        tags: Map<String, String>,
        beacondata: Array<BeaconData>
    ): Boolean {
        var result = false
        val pm = mCtx.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val wl = pm!!.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MyApp::MyWakelockTag"
        )
        // Acquired without a timeout. It is released after the network job has been joined, so the
        // device stays awake for the whole request.
        wl.acquire()

        val job = GlobalScope.launch(Dispatchers.IO) {
            if (mDevMode) Log.i(TAG, "Sending observation to server...")
            try {
                useCases ?: return@launch

                val response = useCases.networkUseCases.sendObservation.invoke(
                    gpsdata,
                    beacondata,
                    tags,
                    SolbedexSettingsManager.getInstance(mCtx).installID
                )

                result = if (response.isSuccessful) {
                    if (mDevMode) Log.i(TAG, "Observation was sent successfully!")
                    if (mDevMode) {
                        val reportBroadcast = Intent()
                        reportBroadcast.action = "SOLBEDEX_REPORT_SENT_NEW"
                        mCtx.sendBroadcast(reportBroadcast)
                    }
                    if (response.body() != null) {
                        val decodedResponse = response.body()
                        if (mDevMode) Log.d(TAG, "Id - " + decodedResponse!!.id)
                        if (mDevMode) Log.d(TAG, "Events - " + decodedResponse!!.events)
                        val events = decodedResponse?.events
                        if (events != null) {
                            for (event in events) {
                                // Events that carry a proximity are matched against beacon fences
                                // only. Events without one use the general confirmation.
                                if (event.proximity != null) confirmEvent(
                                    event.locationID,
                                    event.eventType,
                                    event.proximity
                                ) else confirmEvent(event.locationID, event.eventType)
                                if (event.data != null) {
                                    if (mDevMode) Log.d(TAG, "Event Data - " + event.data)
                                    // During silence time the notification is suppressed, but the
                                    // event has already been confirmed above.
                                    if (!UtilFunctions.checkSilenceTime(mCtx)) {
                                        if (mDevMode) Log.d(TAG, "Silence time: NO")
                                        NotificationSender.sendTriggeredEvent(mCtx, event)
                                    } else {
                                        if (mDevMode) Log.i(
                                            TAG,
                                            "Silence time: YES (ignoring messages)"
                                        )
                                    }
                                }
                            }
                        }
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            } catch (e: Exception) {
                if (mDevMode) Log.i(TAG, "No internet connection!")
                result = false
            }

        }

        job.join()

        wl.release()

        return result
    }

    /**
     * Finds the first fence with this id, applies the event type to its inside or dwelled state,
     * broadcasts the fence name, and deactivates that fence's events of the same type. An unknown
     * type changes no state, but its matching events are still deactivated. No matching id does
     * nothing.
     */
    private fun confirmEvent(id: Long, etype: String) {
        val fences = SolbedexDataStorage(applicationContext).fences
        if (fences != null) for (fence in fences) {
            if (fence.id == id) {
                when (etype) {
                    "exit" -> {
                        fence.setInside(false)
                        val exitIntent = Intent()
                        exitIntent.action = "SolbedexEventExit"
                        exitIntent.putExtra("SolbedexLocationName", fence.name)
                        mCtx.sendBroadcast(exitIntent)
                    }
                    "entry" -> {
                        fence.setInside(true)
                        val entryIntent = Intent()
                        entryIntent.action = "SolbedexEventEnter"
                        entryIntent.putExtra("SolbedexLocationName", fence.name)
                        mCtx.sendBroadcast(entryIntent)
                    }
                    "crossing" -> {
                        val crossIntent = Intent()
                        crossIntent.action = "SolbedexEventCross"
                        crossIntent.putExtra("SolbedexLocationName", fence.name)
                        mCtx.sendBroadcast(crossIntent)
                    }
                    "dwell" -> {
                        // A confirmed dwell clears the dwelled flag, so the same dwell does not
                        // trigger again, and keeps the fence inside.
                        fence.setDwelled(false)
                        fence.setInside(true)
                        val dwellIntent = Intent()
                        dwellIntent.action = "SolbedexEventDwell"
                        dwellIntent.putExtra("SolbedexLocationName", fence.name)
                        mCtx.sendBroadcast(dwellIntent)
                    }
                }
                confirmEventType(fence, etype)
                return
            }
        }
    }

    /**
     * Applies only to a fence of type beacon whose configured proximity equals the event's. For
     * example, an event at far for a fence set to near is ignored. Crossing is not handled for
     * beacons, and unmatched events change nothing.
     */
    private fun confirmEvent(id: Long, etype: String, proximity: String) {
        val fences = SolbedexDataStorage(applicationContext).fences
        if (fences != null) for (fence in fences) {
            if (fence.id == id) {
                if (fence.type == "beacon") {
                    val beacon_fence = fence as SolbedexFenceBeacon
                    if (beacon_fence.proximity == proximity) {
                        when (etype) {
                            "exit" -> {
                                beacon_fence.setInside(false)
                                val exitIntent = Intent()
                                exitIntent.action = "SolbedexEventExit"
                                exitIntent.putExtra(
                                    "SolbedexLocationName",
                                    fence.name + "(" + beacon_fence.proximity + ")"
                                )
                                mCtx.sendBroadcast(exitIntent)
                            }
                            "entry" -> {
                                beacon_fence.setInside(true)
                                val entryIntent = Intent()
                                entryIntent.action = "SolbedexEventEnter"
                                entryIntent.putExtra(
                                    "SolbedexLocationName",
                                    fence.name + "(" + beacon_fence.proximity + ")"
                                )
                                mCtx.sendBroadcast(entryIntent)
                            }
                            "dwell" -> {
                                beacon_fence.setDwelled(false)
                                beacon_fence.setInside(true)
                                val dwellIntent = Intent()
                                dwellIntent.action = "SolbedexEventDwell"
                                dwellIntent.putExtra(
                                    "SolbedexLocationName",
                                    fence.name + "(" + beacon_fence.proximity + ")"
                                )
                                mCtx.sendBroadcast(dwellIntent)
                            }
                        }
                        confirmEventType(fence, etype)
                        return
                    }
                }
            }
        }
    }

    /**
     * Deactivates every event of this type on the fence. Inactive events make handleFences skip
     * the fence once none are left active.
     */
    private fun confirmEventType(fence: SolbedexFence, etype: String) {
        for (event in fence.events) {
            if ((event.type == etype)) {
                event.setActive(false)
            }
        }
    }

    /**
     * Returns metres between geometry1 and geometry2, negated when SolbedexDistanceOp.isInside
     * reports true. Double.MAX_VALUE is returned when either geometry is null. Callers compare
     * against that sentinel, so it must stay.
     */
    private fun calculateDistance(geometry1: Geometry?, geometry2: Geometry?): Double {
        var distanse = Double.MAX_VALUE
        if (geometry1 != null && geometry2 != null) {
            // Wraps out-of-range coordinates by 360 degrees, checking both axes against ±180. For
            // example, x = 190 becomes -170 and x = -200 becomes 160.
            val length = geometry1.coordinates.size
            for (i in 0 until length) {
                if (geometry1.coordinates[i].x > 180) {
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x - 360
                }
                if (geometry1.coordinates[i].y > 180) {
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y - 360
                }
                if (geometry1.coordinates[i].x < -180) {
                    geometry1.coordinates[i].x = geometry1.coordinates[i].x + 360
                }
                if (geometry1.coordinates[i].y < -180) {
                    geometry1.coordinates[i].y = geometry1.coordinates[i].y + 360
                }
            }
            // The point on geometry1 nearest geometry2 is paired with geometry2's own coordinate,
            // so the great-circle distance runs from the fence to the fix.
            val points = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)
            val coord1 = points[0]
            val coord2 = geometry2.coordinate
            val inside = SolbedexDistanceOp.isInside(
                geometry1,
                geometry2
            )
            // The haversine formula, with x as longitude and y as latitude in degrees. For
            // example, two points 0.001 degrees of latitude apart give c ≈ 1.745e-5, which is
            // about 111 m.
            val d2r = Math.PI / 180
            val dlong: Double = (coord2.x - coord1.x) * d2r
            val dlat: Double = (coord2.y - coord1.y) * d2r
            val a: Double = kotlin.math.sin(dlat / 2.0).pow(2.0) +
                    kotlin.math.cos(coord1.y * d2r) * kotlin.math.cos(coord2.y * d2r) *
                    kotlin.math.sin(dlong / 2.0).pow(2.0)
            val c: Double = 2.0 * kotlin.math.atan2(sqrt(a), sqrt(1.0 - a))
            distanse = EARTH_RADIUS * c
            if (inside) distanse = -distanse
        }
        return distanse
    }

    /**
     * JTS intersects is true for any shared point, including endpoints that only touch.
     */
    private fun crossingLines(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }

    /**
     * Ranks immediate < near < far < unknown and reports whether proximity1 is at most proximity2.
     * For example, near against far gives true. Any other string makes the !! throw
     * NullPointerException.
     */
    private fun proximityLessOrEquals(proximity1: String, proximity2: String): Boolean {
        val proxMap = HashMap<String, Int>()
        proxMap["immediate"] = 0
        proxMap["near"] = 1
        proxMap["far"] = 2
        proxMap["unknown"] = 3
        return proxMap[proximity1]!!.compareTo(proxMap[proximity2]!!) <= 0
    }

    /**
     * Runs at most once per stored fix. The average speed is updated and the interval is set to
     * half the seconds needed to reach the nearest border. That is capped by pending dwell and
     * cooldown times and clamped to 5..300 s, and a GPS priority is picked. For example, an
     * average of 28 and a speed of 2 give 15 m/s. With mMinDist 600, that is 600/15 = 40, halved
     * to 20 s, with priority 1, since 600 ≥ 500.
     */
    private fun calculateIntervalAndAccuracy() {
        if (mLocationUpdated) {
            mLocationUpdated = false
            var accuracy = 0
            val init_location: Location? =
                SolbedexDataStorage(applicationContext).initLocation
            val location: Location? =
                SolbedexDataStorage(applicationContext).currentLocation
            val distance_to_init = if (location != null && init_location != null) {
                init_location.distanceTo(location)
            } else {
                0f
            }
            val speed = location?.speed ?: 0f
            val gpsAccuracy = location?.accuracy ?: 0f
            var interval = 0
            var dwell_time = 0
            var cooldown_time = 0
            if (mDevMode) Log.d(TAG, "Speed         = " + speed + "m/s")
            // Each reading's speed is averaged into mAverageSpeed, which starts at INITIAL_SPEED
            // (28 m/s), so it follows the real speed both up and down. MIN_SPEED is a floor, so
            // the divisor is never below 0.5.
            mAverageSpeed = (mAverageSpeed + speed) / 2
            if (mAverageSpeed < MIN_SPEED) mAverageSpeed = MIN_SPEED
            if (mDevMode) Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s")
            // Resets NaN or infinite averages, which fail one of these comparisons, back to
            // MIN_SPEED.
            if (!(mAverageSpeed > 0) || !(mAverageSpeed <= Float.MAX_VALUE)) {
                mAverageSpeed = MIN_SPEED
            }
            if (mDevMode) if (mMinDist < Double.MAX_VALUE / 2) {
                Log.d(TAG, "Min Dist      = " + mMinDist + "m")
            } else {
                Log.d(TAG, "Min Dist      = N/A")
            }
            // The quotient is truncated to Int before the float division. With mMinDist at
            // MAX_VALUE, toInt saturates to Int.MAX_VALUE, and the clamp below ends at 300.
            interval =
                Math.round((mMinDist / mAverageSpeed).toInt() / SENSITIVITY)
            dwell_time =
                getTimeBeforeDwell()
            // A pending dwell caps the interval. With a window of 60 s and 50 s already dwelled,
            // the next check comes after at most 10 s.
            if (interval > dwell_time) interval = dwell_time
            cooldown_time =
                getTimeBeforeCooldownPass()
            if ((interval > cooldown_time)) interval = cooldown_time
            if ((interval > MAX_INTERVAL)) {
                if (mDevMode) Log.d(
                    TAG,
                    "Interval is too long. Set to MAX_INTERVAL = $MAX_INTERVAL"
                )
                interval = MAX_INTERVAL
            }
            // Zero and anything up to 5 become 5. A finished dwell, where getTimeBeforeDwell
            // returns 0, therefore leads to a 5-second interval.
            if ((interval <= MIN_INTERVAL)) {
                if (mDevMode) Log.d(
                    TAG,
                    "Interval is too short. Set to MIN_INTERVAL = $MIN_INTERVAL"
                )
                interval = MIN_INTERVAL
            }
            if (mDevMode) Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m")
            if (mMinDist < NEAR_BORDER_DISTANCE) {
                SolbedexSettingsManager.getInstance(mCtx)
                    .setGPSPriority(2)
                accuracy = 2
            } else {
                SolbedexSettingsManager.getInstance(mCtx)
                    .setGPSPriority(1)
                accuracy = 1
                mHighAccuracyTried = false
            }
            // Moving more than 2000 m from the init location clears it and forces MIN_INTERVAL.
            // Until an init location is stored again, the receiver skips handleFences.
            if (distance_to_init > OUT_ZONE_RADIUS) {
                SolbedexDataStorage(
                    applicationContext
                ).setInitLocation(null)
                interval = MIN_INTERVAL
                if (mDevMode) Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s")
            }
            mInterval = interval
            if (mDevMode) {
                val newIntervalIntent = Intent()
                newIntervalIntent.action = "SOLBEDEX_NEW_INTERVAL_NEW"
                newIntervalIntent.putExtra("interval", interval)
                newIntervalIntent.putExtra("avgspeed", mAverageSpeed)
                newIntervalIntent.putExtra("speed", speed)
                newIntervalIntent.putExtra("gpsaccuracy", gpsAccuracy)
                newIntervalIntent.putExtra("accuracy", accuracy)
                mCtx.sendBroadcast(newIntervalIntent)
            }
        }
    }

    /**
     * Smallest remaining cooldown, cooldownPeriod minus cooldownCurrent, among events with a
     * running cooldown, floored at 0, plus a 5-second margin. For example, a period of 60 with 50
     * elapsed gives 15. Without any running cooldown it returns Int.MAX_VALUE, which caps nothing.
     */
    private fun getTimeBeforeCooldownPass(): Int {
        var minTime = Int.MAX_VALUE
        val fences = SolbedexDataStorage(applicationContext).fences
        if (fences != null) {
            for (fence in fences) {
                if (fence.events != null) for (event in fence.events) {
                    if (event.cooldownCurrent >= 0) {
                        val curTime = event.cooldownPeriod - event.cooldownCurrent
                        if (curTime < minTime) minTime = curTime
                    }
                }
            }
        }
        if (minTime < 0) minTime = 0
        if (minTime < Int.MAX_VALUE) minTime += 5
        return minTime
    }

    /**
     * Smallest remaining dwell, dwellWindow minus dwelledSeconds, over active dwelled dwell events
     * of fences the device is inside, floored at 0. With none it returns Int.MAX_VALUE, which caps
     * nothing.
     */
    private fun getTimeBeforeDwell(): Int {
        var minTime = Int.MAX_VALUE
        val fences = SolbedexDataStorage(applicationContext).fences
        if (fences != null) {
            for (fence in fences) {
                if (fence.inside && fence.events != null) for (event in fence.events) {
                    if ("dwell" == event.type && event.isDwelled && event.isActive) {
                        val curTime = event.dwellWindow - fence.dwelledSeconds
                        if (curTime < minTime) minTime = curTime
                    }
                }
            }
        }
        if (minTime < 0) minTime = 0
        return minTime
    }

    /**
     * Starts the beacon service once per scanning period and clears mBeaconFirstScan, so
     * observations wait for the first beacon result. From Android O on, a background start needs
     * startForegroundService.
     */
    private fun startBeaconUpdate() {
        if (!mBeaconScanning) {
            mBeaconScanning = true
            mBeaconFirstScan = false
            if (mDevMode) Log.i(TAG, "Starting beacon update")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mCtx.startForegroundService(Intent(mCtx, SolbedexBeaconManager::class.java))
            } else {
                mCtx.startService(Intent(mCtx, SolbedexBeaconManager::class.java))
            }
            SolbedexDataStorage(applicationContext).setScanning(true)
            val scanIntent = Intent()
            scanIntent.action = "SOLBEDEX_BEACON_SCAN_NEW"
            scanIntent.putExtra("scanning", true)
            mCtx.sendBroadcast(scanIntent)
        }
    }

    // Keeps the worker alive for workerTime minutes
    fun lockWorker(): Job = GlobalScope.launch {
        // The total wait is workerTime rounds of workerDelay. Cancelling the returned job ends it
        // early, as onStopped does for lockWorkerJob.
        repeat(workerTime) {
            delay(workerDelay)
        }
    }

    /**
     * Routes the SDK's broadcasts to fence updates, instance ID updates, beacon results and new
     * locations. Its handleFences calls run in Main coroutines, and the network part inside them
     * runs on IO.
     */
    inner class WorkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (mDevMode) Log.d(TAG, "Received broadcast: $action")
            when (intent.action) {
                "GEOFENCE_EXIT_RECEIVED" -> {
                    Log.d(TAG, "------- Service Received Exit -------")
                    Log.d("API", "Use cases state - $useCases")
                    if (useCases != null) {
                        Log.d(
                            "API", "Destroyed start " +
                                    useCases.sharedPreferenceUseCases.getAllCurrentFencesAPI.invoke()
                        )

                        // When the shared-preference store holds no current fences, tracking is
                        // torn down through onDestroy.
                        if (useCases
                                .sharedPreferenceUseCases
                                .getAllCurrentFencesAPI.invoke().isEmpty()
                        ) {
                            Log.d("API", "Stop service")
                            onDestroy()
                        }
                    }

                }
                "SOLBEDEX_UPDATE_FENCES_NEW" -> {
                    if (mDevMode) Log.i(TAG, "------- Updating fences -------")
                    updateFences()
                }
                "SOLBEDEX_NEW_INSTANCE_ID_NEW" -> {
                    if (mDevMode) Log.i(TAG, "------- New instance id -------")
                    val instanceId = SolbedexSettingsManager.getInstance(mCtx).instanceId
                    Log.d(TAG, "Instance ID: $instanceId")
                    val installId = SolbedexSettingsManager.getInstance(mCtx).installID
                    // Only sent once an install ID exists; a negative installID means none was
                    // obtained yet.
                    if (installId >= 0) updateInstanceId(instanceId, installId)
                }
                "BroadcastBeaconUpdate" -> {
                    if (mDevMode) Log.i(TAG, "------- New beacon update -------")
                    // Re-arms mBeaconFirstScan so the rerun of handleFences can send an
                    // observation built with the fresh beacon results.
                    if (!mBeaconFirstScan) mBeaconFirstScan = true
                    if (SolbedexDataStorage(context).fences != null) GlobalScope.launch(Dispatchers.Main) { handleFences() }
                }
                "BroadcastGeoCurrentLocation" -> {
                    if (intent.hasExtra("location")) {
                        if (mDevMode) Log.i(TAG, "Action with location on board")
                        // The extra holds latitude then longitude. A missing array or one shorter
                        // than two values falls back to (0, 0).
                        val locationArr = intent.getDoubleArrayExtra("location")?.takeIf { it.size >= 2 }
                            ?: doubleArrayOf(0.0, 0.0)
                        val location = Location("")
                        location.latitude = locationArr[0]
                        location.longitude = locationArr[1]
                        // A fixed 10 m accuracy always passes the MIN_ACCURACY check below.
                        location.accuracy = 10f
                        if (mDevMode) Log.i(TAG, "Location - $location")
                        SolbedexDataStorage(context).currentLocation = location
                    }

                    val initLocation = SolbedexDataStorage(context).initLocation
                    val currentLocation = SolbedexDataStorage(context).currentLocation
                    // handleFences runs only when both an init location and a current location are
                    // stored.
                    if (initLocation != null && currentLocation != null) {
                        val distance = currentLocation.distanceTo(initLocation)
                        if (mDevMode) Log.i(
                            TAG,
                            "------- New location = " + currentLocation.latitude + ", " + currentLocation.longitude + "; Distance from initial location = " + distance + "m -------"
                        )
                        // Lets the next calculateIntervalAndAccuracy call use this fix.
                        mLocationUpdated = true
                        val accuracy = currentLocation.accuracy
                        // A good fix resets the bad-accuracy state and GPS priority before
                        // handleFences runs in a Main coroutine. That priority can change again
                        // inside the interval calculation.
                        if (accuracy < MIN_ACCURACY) {
                            resetBadAccuracyInterval()
                            resetAccuracyBadCounter()
                            GlobalScope.launch(Dispatchers.Main) { handleFences() }
                        } else {
                            if (mDevMode) Log.i(
                                TAG,
                                "GPS accuracy is bad (" + accuracy + "m), waiting for next GPS update..."
                            )
                            // A bad fix raises the counter, which may switch to priority 2, and
                            // stretches the bad-accuracy interval. handleFences is not run for it.
                            increaseAccuracyBadCounter()
                            accuracyBadInterval = calculateBadAccuracyUpdateTime()
                        }
                    } else {
                        if (mDevMode) Log.i(
                            TAG,
                            "initLocation or currentLocation are null, waiting for next GPS update..."
                        )
                    }
                    // Every location broadcast re-arms the GPS alarm for 5 seconds with label 8,
                    // whatever the fix's quality. This runs alongside the handleFences coroutine
                    // launched above.
                    setGPSUpdate(MIN_INTERVAL, 8)
                }
                "BroadcastGeoCurrentLocationOffline" -> {
                    if (mDevMode) Log.i(TAG, "Read fences for offline")
                    if (intent.hasExtra("location")) {
                        if (mDevMode) Log.i(TAG, "Action with location on board")
                        val locationArr = intent.getDoubleArrayExtra("location")?.takeIf { it.size >= 2 }
                            ?: doubleArrayOf(0.0, 0.0)
                        val location = Location("")
                        location.latitude = locationArr[0]
                        location.longitude = locationArr[1]
                        location.accuracy = 10f
                        if (mDevMode) Log.i(TAG, "Location - $location")
                    }
                }
            }
        }
    }
}
