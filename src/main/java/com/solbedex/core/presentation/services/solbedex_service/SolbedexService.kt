/*
 * Runs a WorkManager worker that tracks the device against geofences and beacon fences and reports
 * transitions to a server. init and then onStart load settings, create the GPS alarm PendingIntent
 * and the AlarmManager, obtain an install ID over Retrofit and schedule the first GPS wake-up.
 * WorkReceiver reacts to location, beacon and fence broadcasts, and each accepted fix runs
 * handleFences. handleFences measures distance to every fence with active events, detects entry,
 * dwell, exit, crossing and beacon proximity, and sends an observation whose returned events are
 * confirmed into fence state. calculateIntervalAndAccuracy then turns border distance and averaged
 * speed into the next alarm delay, and shared flags such as mLocationUpdated, mBeaconFirstScan and
 * mMinDist carry state between these calls.
 */
package com.solbedex.core.presentation.services.solbedex_service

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
import com.solbedexGPSManagerPI
import com.solbedex.SolbeDex
import com.solbedex.classes.SolbedexBeacon
import com.solbedex.classes.SolbedexDistanceOp
import com.solbedex.classes.SolbedexError
import com.solbedex.classes.SolbedexFence
import com.solbedex.classes.SolbedexFenceBeacon
import com.solbedex.core.di.UseCases
import com.solbedex.managers.ActivityRecognitionManager
import com.solbedex.managers.ExceptionManager
import com.solbedex.managers.SolbedexBeaconManager
import com.solbedex.managers.SolbedexDataManager
import com.solbedex.managers.SolbedexSettingsManager
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.receiver.SolbedexGPSManager
import com.solbedex.rest.BeaconData
import com.solbedex.rest.EventData
import com.solbedex.rest.GPSData
import com.solbedex.rest.GetInstallIDRequest
import com.solbedex.rest.GetInstallIDResponse
import com.solbedex.rest.IServerRequests
import com.solbedex.rest.ObservationRequest
import com.solbedex.rest.UpdateInstanceIDRequest
import com.solbedex.services.NotificationSender
import com.solbedex.services.RecognitionEventUpdater
import com.solbedex.utils.UtilFunctions
import com.vividsolutions.jts.geom.Geometry
import com.vividsolutions.jts.io.ParseException
import com.vividsolutions.jts.io.WKTReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Implements the activity-state listener so ActivityRecognitionManager can push idle and moving
 * changes into this worker. handleFences reads the resulting state to decide whether to wait for
 * recognition events or to set its own GPS alarm.
 */
class SolbedexService(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams),
    ActivityRecognitionManager.ActiviryStateListener {
    val URL = "https://api.location-sdk.example"
    /**
     * Serves both as the log tag and, in doWork, as the unique work name passed to check.
     */
    val TAG = "SolbedexService"

    //UTILS
    private var activityState: ActivityRecognitionManager.ActivityState =
        ActivityRecognitionManager.ActivityState.STATE_MOVING
    /**
     * Tracks recognition-driven GPS updates. handleFences asks it whether a timed wake-up is due
     * and records the interval it scheduled. onActivityStateChanged pushes an event only when
     * earlier ones are finished, and the default scheduling path clears it.
     */
    private var recognitionUpdateEvent: RecognitionEventUpdater =
        RecognitionEventUpdater()

    /**
     * Starts out true because activityState defaults to STATE_MOVING. Until a recognition callback
     * reports idle, handleFences treats the device as moving.
     */
    private fun isActivityMoving() = activityState == ActivityRecognitionManager.ActivityState.STATE_MOVING
    private fun setIdleState(){
        activityState = ActivityRecognitionManager.ActivityState.STATE_IDLE
    }
    private fun setMovingState(){
        activityState = ActivityRecognitionManager.ActivityState.STATE_MOVING
    }

    /**
     * Used only as the radius passed to getFences for offline-mode location broadcasts.
     */
    private val GEO_RADIUS = 10000 //m

    // radius to get location in home zone
    private val OUT_ZONE_RADIUS = 2000 //m

    // retry intervals: 30s, 3m, 30m
   private val RETRY_INTERVALS =  intArrayOf(30, 180, 1800)
    // min and max intervals in seconds
    private val MIN_INTERVAL = 5

    /**
     * Upper clamp in calculateIntervalAndAccuracy. It also covers the case where mMinDist is still
     * Double.MAX_VALUE: that value divided by 0.5 truncates to Int.MAX_VALUE, and halving it gives
     * about 1.07 billion seconds, which this cap reduces to 300.
     */
    private val MAX_INTERVAL = 300

    // beacon scan radius
    private val BEACON_SCAN_RADIUS = 150 //m

    // default speed if not set
    private val INITIAL_SPEED = 28f// m/s (~100km/h)

    // minimal speed we will calculate with
    private val MIN_SPEED = 0.5f // m/s (~1.8km/h)

    // epsilon for comparing floats to 0.0
    private val SPEED_EPSILON = 0.0001f

    // equatorial earth radius in meters
    private val EARTH_RADIUS = 6378137.0 // m

    // use high accuracy if within 500m of a fence border
    private val NEAR_BORDER_DISTANCE = 500

    private val GPS_ACCURACY_OUTDOOR = 30

    // locations with a worse accuracy (meters) are rejected
    private val MIN_ACCURACY = 1000
    //SENSITIVITY helps to balance accuracy and battery consumption, 2 default
    private val SENSITIVITY = 2f

    // boolean flags for tracking state
    private var mLocationUpdated = true
    /**
     * True while the beacon service is started. startBeaconUpdate and cancelBeaconUpdate check it,
     * so the repeated calls made on every handleFences run start or stop the service only once.
     */
    private var mBeaconScanning = false
    /**
     * Cleared when beacon scanning starts and set again when the first BroadcastBeaconUpdate
     * arrives or scanning stops. handleFences sends an observation only while it is true, so a
     * beacon-zone entry waits for real scan results.
     */
    private var mBeaconFirstScan = true
    /**
     * Read from settings in init. It gates nearly all logging and the debug-only status
     * broadcasts.
     */
    var mDevMode = false
    /**
     * When set, handleFences evaluates fences locally with OfflineModeManager and getFences
     * returns before any network check.
     */
    private var mOfflineMode = false

    // boolean currently set to high accuracy
    private var mHighAccuracyTried = false

    // minimum distance to boundaries
    private var mMinDist = 0.0

    // accumulated average speed
    private var mAverageSpeed = INITIAL_SPEED

    // flag for line crossed
    private var mLineCrossed = false

    // flag for a pending fence update
    private var mFenceUpdate = false

    //INTERVAL
    // interval between updates in seconds
    private var mInterval = MIN_INTERVAL

    // number of retry attempts before giving up
    private var mAttempt = 0

    /**
     * Lazy, so applicationContext is read only after the Worker constructor has finished. All
     * managers, services and broadcasts go through this context.
     */
    private val mCtx: Context by lazy {
        applicationContext
    }

    // pending intent for scheduled GPS updates
    private var mGPSUpdateIntent: PendingIntent? = null
    // timer for dwell checks
    private var mDwellTimer: Timer? = null
    private var mDwellTask: TimerTask? = null
    /**
     * Assigned only in onStart. Until then the safe calls in setGPSUpdate and cancelGPSUpdate do
     * nothing, so no alarm is set before onStart runs.
     */
    private var mAlarmManager:AlarmManager? = null



    // init retrofit
    lateinit var mRetrofit: Retrofit

    /**
     * Guards unregisterReceiver in onStopped and onDestroy. Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered, so the flag
     * is cleared after the first unregister.
     */
    var isRegisterReceiver = false

    /**
     * Delay in seconds used after fixes are rejected for poor accuracy. It grows by
     * accuracyBadIntervalStep up to accuracyBadIntervalMax and returns to 0 on the next good fix.
     */
    private var accuracyBadInterval = 0
    private val accuracyBadIntervalStep = 10
    private val accuracyBadIntervalMax = 200

    /**
     * Counts consecutive fixes with an accuracy of MIN_ACCURACY metres or worse. More than
     * changeToHightAccuracyCount of them switches the GPS priority to 2.
     */
    private var accuracyBadCounter = 0
    private val changeToHightAccuracyCount = 3

    /**
     * Ignores every callback unless checkRecognitionStatus found the permission granted. An idle
     * report only flips activityState. A moving report schedules a fix one second later, but only
     * when recognitionUpdateEvent says earlier pushed events are finished, so a burst of moving
     * reports does not keep re-arming the alarm. Because setGPSUpdate replaces the single alarm,
     * this one-second wake-up supersedes any longer one that is pending.
     */
    override fun onActivityStateChanged(state: ActivityRecognitionManager.ActivityState) {
        if (isCanUseActivityRecognitions){
            when (state){
                ActivityRecognitionManager.ActivityState.STATE_IDLE -> {
                    if(mDevMode)
                        Log.i(TAG, "ActivityRecognitionManager event: Device is Idle")
                    setIdleState()
                }
                ActivityRecognitionManager.ActivityState.STATE_MOVING -> {
                    setMovingState()
                    if(mDevMode)
                        Log.i(TAG, "ActivityRecognitionManager event: Device is Moving")
                    if(recognitionUpdateEvent.isEventsFinished()){
                        recognitionUpdateEvent.pushUpdateEvent()
                        setGPSUpdate(1, 6)
                    }
                }
            }
        }
    }



    /**
     * Called for each rejected fix, after which changeAccuracy re-evaluates the GPS priority. For
     * example, the fourth consecutive bad fix raises the counter to 4, which is greater than 3 and
     * selects priority 2.
     */
    private fun increaseAccuracyBadCounter(){
        accuracyBadCounter ++
        changeAccuracy()
    }

    /**
     * Called on every accepted fix, which drops the GPS priority back to 1 at once.
     * calculateIntervalAndAccuracy may raise it to 2 again when a border is near.
     */
    private fun resetAccuracyBadCounter(){
        accuracyBadCounter = 0
        changeAccuracy()
    }

    /**
     * Writes the priority to settings on every call, not only when it changes.
     */
    private fun changeAccuracy(){
        if (accuracyBadCounter > changeToHightAccuracyCount){
            SolbedexSettingsManager.getInstance(mCtx)!!.setGPSPriority(2)
        }else{
            SolbedexSettingsManager.getInstance(mCtx)!!.setGPSPriority(1)
        }
    }

    /**
     * Adds one step and stores the result only while it stays at or below the maximum, so the
     * value saturates at 200. From 190 it becomes 200; from 200 it stays 200, because 210 exceeds
     * the cap.
     */
    private fun calculateBadAccuracyUpdateTime():Int{
        val newBadAccuracyUpdateTime = accuracyBadInterval + accuracyBadIntervalStep
        if (newBadAccuracyUpdateTime <= accuracyBadIntervalMax)
            accuracyBadInterval = newBadAccuracyUpdateTime
        return accuracyBadInterval
    }

    private fun resetBadAccuracyInterval(){
        accuracyBadInterval = 0
    }


    /**
     * Receiver whose registration is tracked by isRegisterReceiver. onStopped and onDestroy
     * unregister it through applicationContext.
     */
    var workBroadcastReceiver: BroadcastReceiver? = null
    //JOBS
    var lockWorkerJob: Job? = null

    /**
     * Taken once from SolbeDex when the worker is constructed, and it may be null. The
     * GEOFENCE_EXIT_RECEIVED handler skips its fence check when it is null.
     */
    internal val useCases: UseCases? = SolbeDex.useCases
    // Update job
    var updateJob: Job? = null


    // boolean indicating there is a least one fenced event waiting
    // for exit to be handled
    var hasExitEvent = false

    // time a fenced event was waiting for exit
    var trigerEventTime = 0

    // step size to keep track of time a fenced event waiting for exit
    var trigerEventStep = 20

    // max time a fenced event would wait for exit
    val trigerEventMaxTime = 60

    /**
     * Stays false until checkRecognitionStatus runs and finds ACTIVITY_RECOGNITION granted. Every
     * activity-recognition branch in handleFences and in onActivityStateChanged is gated on it.
     */
    private var isCanUseActivityRecognitions:Boolean = false


    /**
     * Must run before handleFences for any recognition path to be used. It re-reads the permission
     * on each call, so a revoked permission returns the worker to alarm-only scheduling on the
     * next call.
     */
    fun checkRecognitionStatus(){
        if (ActivityCompat.checkSelfPermission(applicationContext,Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED){
            isCanUseActivityRecognitions = true
        } else {
            if (mDevMode)
                Log.i(TAG, "WARNING! ACTIVITY_RECOGNITION permission not granted")
            isCanUseActivityRecognitions = false
        }
    }

    /**
     * Cancels both coroutine jobs and the dwell timer, and unregisters the receiver unless
     * onDestroy already did, when WorkManager stops the worker.
     */
    override fun onStopped() {

        // Only the coroutine jobs, the dwell timer and the receiver are released here. The GPS
        // alarm and the beacon service are released by onDestroy.
        updateJob?.cancel()

        lockWorkerJob?.cancel()

        mDwellTimer?.cancel()

        if (isRegisterReceiver) workBroadcastReceiver?.let {
            applicationContext.unregisterReceiver(it)
            isRegisterReceiver = false
        }


        super.onStopped()
    }

    /**
     * Returns success immediately while check keeps running in GlobalScope. WorkManager therefore
     * treats the work as finished before check has logged the unique-work state under the TAG
     * name.
     */
    override fun doWork(): Result {
        GlobalScope.launch {
            check(TAG)
        }
        return Result.success()
    }
    /**
     * Releases what the tracking loop holds: the receiver (once, as tracked by
     * isRegisterReceiver), the single GPS alarm, the beacon scanning service and the dwell timer.
     * WorkReceiver calls it when no current fences remain after a geofence exit.
     */
    fun onDestroy() {

        Log.d("API", "Start destroying")


        if(isRegisterReceiver) {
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
    * Suspends on WorkManager's ListenableFuture through await and only logs. Any finished state
    * (succeeded, failed or cancelled) counts as dead, and notFound is logged when zero entries, or
    * more than one, share the name.
    */
   suspend fun check(workName:String) {
        Log.i(TAG, "$workName.check")

        val workManager = WorkManager.getInstance(mCtx)
        val workInfos = workManager.getWorkInfosForUniqueWork(workName).await()

        if (workInfos.size == 1) {

            val workInfo = workInfos[0]
            Log.i(TAG,"workInfo.state=${workInfo.state}, id=${workInfo.id}")
            val isDead =
                workInfo.state != WorkInfo.State.BLOCKED &&
                        workInfo.state != WorkInfo.State.ENQUEUED &&
                        workInfo.state != WorkInfo.State.RUNNING

            if (isDead) {
                Log.i(TAG,"isDead")
            }else{
                Log.i(TAG,"isAlive")
            }
        } else {
            Log.i(TAG,"notFound")
        }

    }

    //  Init
    fun init() {
        // Must run before onStart. It loads the dev and offline flags, ensures a SolbeDex instance
        // exists, sets GPS priority 2 for the first fixes and creates the PendingIntent that every
        // later setGPSUpdate reuses.
        mDevMode = SolbedexSettingsManager.getInstance(mCtx)!!.devMode
        mOfflineMode = SolbedexSettingsManager.getInstance(mCtx)!!.offlineMode

        // Builds the SDK singleton with the stored app key only when no instance exists, so
        // repeated init calls do not rebuild it.
        if (!SolbeDex.isCreated) {
            if (mDevMode)
                Log.i(TAG, "SolbeDex instance is not running. Creating now...")
            SolbeDex.Builder(applicationContext, SolbedexSettingsManager.getInstance(mCtx)!!.appKey,null)
                .build()
        }

        if (mDevMode)
            Log.i(TAG, "Creating Job service...")

        if (mDevMode)
            Log.i(TAG, "Dev Mode is ON.")

        if (mDevMode && mOfflineMode)
            Log.i(TAG, "Offline Mode is ON.")
        // Starting at priority 2 puts the first fixes on the setting used near fence borders.
        // resetAccuracyBadCounter or calculateIntervalAndAccuracy lower it later.
        SolbedexSettingsManager.getInstance(mCtx)!!.setGPSPriority(2)
        SolbedexDataManager.getInstance()

        // Request code 0 keeps a single PendingIntent identity on every API level. A later
        // AlarmManager.set therefore replaces the pending alarm, and cancel removes that same
        // alarm.
        mGPSUpdateIntent = solbedexGPSManagerPI(mCtx)
        // Before Lollipop, the GPS receiver is triggered at once by an explicit broadcast, sent
        // both globally and through LocalBroadcastManager, instead of waiting for the first alarm.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var intentUpdate = Intent(mCtx, SolbedexGPSManager::class.java)
            mCtx.sendBroadcast(intentUpdate)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intentUpdate)
        }
        // start a new timer for dwell checks
        // reschedule the event every 1000ms after a first start after 1s
        mDwellTask = object : TimerTask() {
            override fun run() {
            }
        }
        // Cancelling any earlier timer first stops repeated init calls from leaving several timers
        // running. The new timer first fires after one second and then every second.
        mDwellTimer?.cancel()
        mDwellTimer = Timer()
        mDwellTimer?.schedule(mDwellTask, 1000,1000)

    }

    //  OnStart
    fun onStart() {
        // Gets the AlarmManager first, because installDevice may end in setGPSUpdate, which does
        // nothing while mAlarmManager is null. The GPS and Bluetooth checks only log, except that
        // devices before JELLY_BEAN_MR2 report BLE_ERROR to the service callback. onStarted is
        // sent after installDevice has enqueued any install-ID request, not after that request
        // completes.
        mAlarmManager = mCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (mDevMode)
            Log.i(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT)
        if (!UtilFunctions.checkGPSAvailability(mCtx) && mDevMode) {
            Log.i(TAG, "GPS is not enabled!")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(!UtilFunctions.checkBlueToothLEAvailability(mCtx) && mDevMode) {
                Log.i(TAG, "Bluetooth is not enabled!")
            }
        }else {
            if (mDevMode)
                Log.i(TAG, "Your phone is not compatible with Bluetooth LE")
            // no bluetooth possible
            if (SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback != null) {
                SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback.onError(
                    SolbedexError(
                        SolbedexError.SolbedexErrorCode.BLE_ERROR,
                        "BLE is not supported"))
            }
        }
        installDevice()
        // call onStarted callback
        if (SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback!= null) {
            SolbedexSettingsManager.getInstance(mCtx)!!.serviceCallback.onStarted()
        }
    }

    /**
     * Chooses the startup path. With an empty app key nothing is scheduled at all. A negative
     * stored install ID means the device is not registered, so getInstallID runs and calls
     * updateFences on success. Otherwise updateFences is called directly.
     */
    private fun installDevice()
    {
        val appKey = SolbedexSettingsManager.getInstance(mCtx)!!.appKey
        val instanceId = SolbedexSettingsManager.getInstance(mCtx)!!.instanceId
        if (appKey.length == 0) {
            if (mDevMode)
                Log.i(TAG,"You haven't set your application key...")
        }else {
            //get installID first and start fences update after received
            if (SolbedexSettingsManager.getInstance(mCtx)!!.installID < 0) {
                if (mDevMode)
                    Log.i(TAG, "Install ID is not set")
                getInstallID(appKey, instanceId)
            }else {
                if (mDevMode)
                    Log.i(TAG, "Install ID is set")
                updateFences()
            }
        }
    }

    /**
     * Sets mFenceUpdate and schedules a GPS fix MIN_INTERVAL (5) seconds out, replacing any
     * pending alarm. What happens next is driven by the location broadcast that follows that
     * alarm.
     */
    private fun updateFences() {

        mFenceUpdate = true
        setGPSUpdate(MIN_INTERVAL, 7)
        if (mDevMode)
            Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s")
    }

    // get installID
    fun getInstallID(appKey:String, instanceId:String) {
        // Registers the device with the server, stores the returned id as installID, and then
        // calls updateFences. Every failure path (no connection, a null body, or a network
        // failure) repeats the whole call after attemptRetryInverval seconds. The waits are
        // therefore 30, 180 and 1800 seconds, and 1800 after that, until a body arrives. The
        // lateinit mRetrofit must be assigned before this runs, or accessing it throws
        // UninitializedPropertyAccessException.
        if (mDevMode)
            Log.i(TAG,"Getting Install ID...")
        if (UtilFunctions.checkInternetConnection(mCtx))
        {
            val serverRequest = mRetrofit.create(IServerRequests::class.java)

            if (mDevMode)
            {
                Log.i(TAG,"appKey:" + appKey)
                Log.i(TAG,"instanceId:" + instanceId)
                Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER)
                Log.d(TAG, "Build.MODEL:" + Build.MODEL)
                Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemorySize(mCtx))
                Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + Build.VERSION.SDK_INT)
            }
            // Sends manufacturer, model, total memory and SDK level along with the app key and
            // instance id. The call is enqueued, so onResponse and onFailure run later and
            // asynchronously, not inside this method.
            var result= serverRequest.getInstallId(
                    "/install",
                GetInstallIDRequest(appKey, instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemorySize(mCtx),"Android","${Build.VERSION.SDK_INT}" ))

            if (mDevMode)
                Log.d(TAG, "Request: $serverRequest")
            result.enqueue(object : Callback<GetInstallIDResponse> {

                override fun onResponse(call: Call<GetInstallIDResponse>, response: Response<GetInstallIDResponse>) {
                    // A successful HTTP status with an empty body is handled like a failure and
                    // retried.
                    val installID_res = response.body()
                    if (installID_res != null) {
                        // Save install ID to preferences
                        SolbedexSettingsManager.getInstance(mCtx)!!.installID = installID_res.id.toLong()
                        if (mDevMode) {
                            Log.i(TAG,"Install ID has been recieved!")
                            Log.d(TAG,installID_res.id.toString())
                        }
                        updateFences()
                    } else {
                        if (mDevMode)
                            Log.i(TAG,"Getting Install ID has failed. Response body is null")
                        val interval = attemptRetryInverval
                        if (mDevMode)
                            Log.i(TAG,"Getting Install ID after " + interval + " seconds")
                        // The Deferred is not kept. The delayed retry runs in GlobalScope,
                        // independent of updateJob and lockWorkerJob.
                        GlobalScope.async {
                            delay(interval * 1000L)
                            getInstallID(appKey, instanceId)
                        }
                    }
                }
                override fun onFailure(call: Call<GetInstallIDResponse>, t: Throwable) {
                    if (mDevMode)
                        Log.i(TAG,"Getting Install ID has failed")
                    val interval = attemptRetryInverval
                    if (mDevMode)
                        Log.i(TAG,"Getting Install ID after " + interval + " seconds")
                    GlobalScope.async {
                        delay(interval * 1000L)
                        getInstallID(appKey, instanceId)
                    }
                }
            })
        } else {
            if (mDevMode)
                Log.i(TAG,"No internet connection!")
            val interval = attemptRetryInverval
            if (mDevMode)
                Log.i(TAG,"Getting Install ID after " + interval + " seconds");
            GlobalScope.async {
                delay(interval * 1000L)
                getInstallID(appKey, instanceId)
            }
        }
    }

    // send update instanceID
    private fun updateInstanceId(instanceId:String, installId:Long) {
        // Pushes a new instance id, with device details, to the install path of the existing
        // installId. There is no retry here: a null body is reported through ExceptionManager, and
        // a network failure is only logged in dev mode.
        if (mDevMode)
            Log.i(TAG, "Updating Instance ID...")
        if (UtilFunctions.checkInternetConnection(mCtx))
        {
            val serverRequest = mRetrofit.create(IServerRequests::class.java)


            var result = serverRequest.updateInstanceId(
                "/install/${installId}/",
                UpdateInstanceIDRequest(instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemorySize(mCtx),"Android",
                    "${Build.VERSION.SDK_INT}"))

            result.enqueue(object : Callback<GetInstallIDResponse> {



                override fun onResponse(call: Call<GetInstallIDResponse>, response: Response<GetInstallIDResponse>) {
                    if (response.body() != null) {
                        if (mDevMode) {
                            Log.i(TAG,"Updating Instance ID has succeeded!")
                            Log.d(TAG,response.body()!!.id.toString())
                        }
                    } else {
                        if (mDevMode)
                            Log.i(TAG,"Updating Instance ID has failed - Response body is null!")
                        // error as response was ok but body was null

                        ExceptionManager.sendException(mCtx, mRetrofit, NullPointerException("Response body is null"), HashMap<String, String>())
                    }
                }

                override fun onFailure(call: Call<GetInstallIDResponse>, t: Throwable) {

                    if (mDevMode) {
                        Log.i(TAG,"Updating Instance ID has failed!")
                    }
                }

            })
        } else {
            if (mDevMode)
                Log.i(TAG,"No internet connection!")
        }
    }

    /**
     * Each read advances mAttempt up to 3 and returns the matching delay: 30 s on the first read,
     * 180 s on the second, and 1800 s on the third and every later read. clearAttempts restarts
     * the sequence. The counter is shared by the install-ID retries and the fence retries.
     */
    val attemptRetryInverval: Int

        get() {
            if (mAttempt < 3) {
                mAttempt++
            }
            return RETRY_INTERVALS[mAttempt - 1]
        }

    fun clearAttempts() {
        mAttempt = 0
    }

    //  Tracking stuff
    fun initTracking() {
        // Schedules the first GPS fix one second out. All alarms share one PendingIntent, so this
        // replaces any pending update.
        if (mDevMode)
            Log.i(TAG, "Initialising tracking services...")

        setGPSUpdate(1,5)

    }


    /**
     * Runs currentApi on devices at or above minimumApi and deprecatedApi otherwise. The lambda's
     * result is discarded.
     */
    fun <T> runWithDifferenseApi(minimumApi:Int, currentApi:() ->T, deprecatedApi:()->T ){
        if(android.os.Build.VERSION.SDK_INT >= minimumApi){
            currentApi()
        }else{
            deprecatedApi()
        }
    }


    /**
     * Always cancels before setting, so only the latest request survives. For example,
     * setGPSUpdate(300, 18) followed by setGPSUpdate(1, 6) leaves a single alarm one second out.
     * RTC_WAKEUP uses wall-clock time from Calendar plus the given seconds and wakes the device.
     * label appears only in the log, where it tells the many call sites apart.
     */
    private
    fun setGPSUpdate(newTimeoutSeconds: Int, label:Int) {
        if (mDevMode)
            Log.d(TAG, "Starting GPS update after " + newTimeoutSeconds + " sec, label " + label)

        runWithDifferenseApi(
            android.os.Build.VERSION_CODES.LOLLIPOP ,
            {
                cancelGPSUpdate()

                val cal = Calendar.getInstance()
                cal.add(Calendar.SECOND, newTimeoutSeconds)
                mAlarmManager?.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mGPSUpdateIntent)
            },
            {
                cancelGPSUpdate()

                val cal = Calendar.getInstance()
                cal.add(Calendar.SECOND, newTimeoutSeconds)
                mAlarmManager?.set(AlarmManager.RTC_WAKEUP, cal.timeInMillis, mGPSUpdateIntent)
            }
        )

    }

    /**
     * Any exception thrown by AlarmManager.cancel is caught and logged only in dev mode, so
     * callers never see a failure here.
     */
    private fun cancelGPSUpdate() {
        if (mDevMode)
            Log.d(TAG, "Cancelling scheduled GPS update")
        try {
            mAlarmManager?.cancel(mGPSUpdateIntent)
        } catch (e: Exception) {
            if (mDevMode)
                Log.d(TAG, "Error cancelling GPS update")
        }
    }

    /**
     * Does nothing unless scanning is on. Otherwise it stops the SolbedexBeaconManager service,
     * clears the scanning flag in SolbedexDataManager and broadcasts the new status. Resetting
     * mBeaconFirstScan to true lets handleFences send observations again without waiting for a
     * beacon scan.
     */
    private fun cancelBeaconUpdate() {
        if (mBeaconScanning) {
            mBeaconScanning = false
            mBeaconFirstScan = true
            if (mDevMode)
                Log.d(TAG, "Cancelling beacon update");
            // check for beacon service and stop it
            mCtx.stopService(Intent(mCtx, SolbedexBeaconManager::class.java))
            SolbedexDataManager.getInstance()?.setScanning(false)

                val intentStatus = Intent()
                intentStatus.action = "SOLBEDEX_BEACON_SCAN_NEW"
                intentStatus.putExtra("scanning", false)
                mCtx.sendBroadcast(intentStatus)


        }
    }



    //  WebService interactions

    //get all fences from current location
    private fun getFences(location:Location, radius:Int) {
        // In offline mode, stores the location and evaluates fences on the main dispatcher, then
        // returns at once. Without an internet connection, it calls itself again after
        // attemptRetryInverval seconds with the same location and radius.
        if (mDevMode) {
            Log.i(TAG, "Getting SolbeDex fences...")
        }
        if (mOfflineMode) {
            GlobalScope.launch(Dispatchers.Main, block = {
                SolbedexDataManager.getInstance()?.setCurrentLocation(location)
                handleFences()
            })
            return
        }

        if (!UtilFunctions.checkInternetConnection(mCtx)) {
            if (mDevMode)
                Log.i(TAG, "No internet connection!")
            val interval = attemptRetryInverval
            if (mDevMode)
                Log.d(TAG, "Getting fences after " + interval + " seconds")
            GlobalScope.async {
                delay(interval * 1000L)
                getFences(location, radius)
            }
        }
    }

    /**
     * Checks the current location against every cached fence and decides what to report and when
     * to wake next. It builds a WKT point, computes a signed border distance for each fence that
     * has an active event, and keeps the smallest distance as mMinDist. If entry, dwell, exit,
     * crossing or beacon proximity fires and no beacon scan result is pending, an observation is
     * sent. After a successful send, calculateIntervalAndAccuracy sets the next alarm; otherwise
     * exit events and activity recognition decide the schedule. With no point or no fences, beacon
     * scanning stops.
     */
    suspend fun handleFences() {
        // Reset on every run, so it reflects only the fences evaluated now.
        hasExitEvent = false

        val curLocation = SolbedexDataManager.getInstance()?.currentLocation
        val prevLocation = SolbedexDataManager.getInstance()?.previousLocation
        var locationPoint:Geometry? = null
        val fences = SolbedexDataManager.getInstance()?.fences
        val beacons = SolbedexDataManager.getInstance()?.beacons

        // MAX_VALUE marks that no fence was measured. The display and interval code later test
        // against MAX_VALUE / 2 to detect this.
        mMinDist = Double.MAX_VALUE
        mLineCrossed = false

        if (mDevMode)
            Log.i(TAG, "Handling fences...")
        // create point from location
        var locationText = "POINT (" + curLocation?.longitude
        // WKT puts longitude (x) before latitude (y). For example, latitude 48.2 and longitude
        // 16.3 become POINT (16.3 48.2).
        locationText = locationText + " " + curLocation?.latitude
        locationText = "$locationText)"
        val wkt = WKTReader()
        try {
            locationPoint = wkt.read(locationText)
        } catch (e: ParseException) {
            e.printStackTrace()
            val data = mapOf("location_text" to locationText)
            ExceptionManager.sendException(mCtx, mRetrofit, e, data)
        }

        if (mDevMode) {
            if (fences != null) {
                Log.i(TAG, "Number of fences to handle: " + fences.size)
                Log.d(TAG, "fences - $fences")
            }else if (mDevMode){
                Log.i(TAG, "Number of fences is null ")
            }
        }
        if (locationPoint != null && fences != null && fences.isNotEmpty()) {

            // calculate minimum distance (from border)
            var minDist = Double.MAX_VALUE
            var curFenceEvent = false
            var insideFence = false
            var inBeaconScanZone = false
            var needActivityRecognition = false
            // Offline mode hands the whole decision to OfflineModeManager and returns before the
            // online loop. The minimum-distance, activity-recognition and observation logic below
            // is not used in this mode.
            if (mOfflineMode) {
                val offlineModeManager =
                    OfflineModeManager(
                        mCtx
                    )

                val resOffline =
                    offlineModeManager.getCurrentEvents(locationPoint, fences)
                offlineModeManager.notifyNearest(resOffline)
                if (mDevMode)
                    Log.d(TAG, "offline res - $resOffline")
                // A positive id identifies the crossed line fence; zero or less means no line was
                // crossed.
                if (resOffline.lineCrossedId > 0) {
                    NotificationSender.sendLineCrossedEvent(mCtx, resOffline.lineCrossedId)
                    if (mDevMode)
                        Log.d(TAG, "LineCrossed event sent!")
                    Log.d("EventSolbedex", "Crossed line Solbedex Fence")
                }

                // set beacon scan off or on
                if (resOffline.insideBeaconScan) {
                    // Inside a beacon scan zone the next fix comes in BEACON_SCAN_RADIUS / 10 = 15
                    // seconds. Otherwise it comes in MIN_INTERVAL = 5 seconds.
                    startBeaconUpdate()
                    // we should set a new update with timeout
                    setGPSUpdate(BEACON_SCAN_RADIUS / 10, 70)
                } else {
                    cancelBeaconUpdate()
                    setGPSUpdate(MIN_INTERVAL, 71)
                }
                for (event in resOffline.events) {
                    NotificationSender.sendTriggeredOfflineEvent(mCtx, event)
                }


                return

            }

            // check all fences
            for (fence in fences) {
                if (mDevMode) {
                    Log.d(TAG, "Fence - $fence")
                    Log.d(TAG, "    States:")
                    Log.d(TAG, "        Entered - " + fence.inside)
                }

                // For a point fence this is the distance to the point; for a polygon it is a
                // signed distance that is negative inside. A null geometry gives Double.MAX_VALUE.
                var distFenceBorder = calculateDistance(fence.location, locationPoint)
                var hasActiveEvents = false
                // Every fence must carry a non-null events list, or the !! throws. One active
                // event is enough to keep the fence in play. An exit event also sets hasExitEvent
                // when the distance minus the radius is at or below zero.
                for (event in fence.events!!) {
                    if (mDevMode)
                        Log.d(TAG, "        Event - id(" + event.id + ") type(" + event.type + ") active(" + event.isActive + ")")
                    if (event.isActive) {
                        hasActiveEvents = true
                    }
                    if (event.type == "exit" && distFenceBorder - fence.radius <= 0.0) {
                        hasExitEvent = true
                    }
                }

                // Fences whose events are all disabled are skipped before they can change minDist,
                // curFenceEvent or the beacon zone.
                if (!hasActiveEvents) {
                    Log.d(TAG, "There are no active events for this fence! Skipping it...")
                    continue
                }

                if (fence.type == "point" || fence.type == "polygon") {
                    if (fence.type == "point") {
                        // Turns a distance to the centre into a distance to the border. For
                        // example, 40 m from the centre of a fence with a 100 m radius gives -60,
                        // which means inside.
                        distFenceBorder -= fence.radius.toDouble() // adjust distance to radius
                    }
                    if (mDevMode)
                        Log.d(TAG, "Distance to " + fence.name + " zone = " + distFenceBorder)
                    // location is inside the fence
                    if (distFenceBorder <= 0.0) {
                        // Entry fires only on the change from outside to inside. Staying inside a
                        // fence that has no active dwell events requests activity recognition
                        // instead, so the worker can wait for movement rather than poll.
                        if (!fence.inside) {
                            curFenceEvent = true
                            if (mDevMode)
                                Log.d(TAG, "====== Triggered event: Entered " + fence.name + " ======")
                            Log.d("EventSolbedex", "Enter to Solbedex Fence " + fence.name)
                        } else {
                            if (!fence.hasActiveDwellEvents()) {
                                needActivityRecognition = true
                            }
                        }
                        // While fence.dwelled is true, every run raises curFenceEvent again, until
                        // confirmEvent clears the flag after the server answers.
                        if (fence.dwelled) {
                            curFenceEvent = true
                            if (mDevMode)
                                Log.d(TAG, "====== Triggered event: Dwelled " + fence.name + " ======")

                        }
                        insideFence = true
                        // Stored as a positive value, so minDist measures closeness to the border
                        // from either side: -60 becomes 60.
                        distFenceBorder = Math.abs(distFenceBorder)
                    } else {
                        // we left the fence, exiting
                        if (fence.inside) {
                            // An exit needs the border distance to exceed the fix accuracy, so a
                            // noisy fix near the edge does not flip the state. At 50 m outside
                            // with 30 m accuracy the fence exits (50 - 30 = 20 > 0); with 80 m
                            // accuracy it does not. The !! requires a current location here.
                            val accuracy = curLocation?.accuracy!!
                            if (distFenceBorder - accuracy > 0) {
                                curFenceEvent = true
                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Exited " + fence.name + " ======")
                                Log.d("EventSolbedex", "Exit from Solbedex Fence " + fence.name)
                            }
                        }
                    }
                    // ====================== POLYLINE ======================
                } else if (fence.type == "line") {
                    if (mDevMode)
                        Log.d(TAG, "Distance to " + fence.name + " zone = " + distFenceBorder)
                    // Check if we passed across the line
                    var linePath: Geometry? = null
                    // The movement path is a two-point LINESTRING from previousLocation to
                    // currentLocation, in longitude-latitude order. Any intersection of that
                    // segment with the fence line counts as a crossing.
                    locationText = "LINESTRING ("
                    locationText = locationText + prevLocation?.longitude + " " + prevLocation?.latitude
                    locationText = "$locationText, "
                    locationText = locationText + curLocation?.longitude + " " + curLocation?.latitude + ")"
                    try {
                        linePath = wkt.read(locationText)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        ExceptionManager.sendException(mCtx, mRetrofit, e, mapOf("line_path" to locationText))
                    }
                    if (linePath != null) {
                        if (crossingLines(fence.location!!, linePath)) {
                            curFenceEvent = true
                            // Makes the observation report previousLocation, the point before the
                            // crossing, and adds a second observation for the current point.
                            mLineCrossed = true
                            if (mDevMode)
                                Log.d(TAG, "====== Triggered event: Crossing " + fence.name + " ======")
                            Log.d("EventSolbedex", "Crossed line Solbedex Fence " + fence.name)
                        }
                    }
                    // This is a beacon fence
                } else {
                    // Any type other than point, polygon or line must be a SolbedexFenceBeacon, or
                    // the cast throws.
                    val fenceb = fence as SolbedexFenceBeacon
                    if (mDevMode)
                        Log.d(TAG, "        Proximity: " + fenceb.proximity)
                    // Any beacon fence closer than 150 m turns beacon scanning on for this run.
                    if (distFenceBorder < BEACON_SCAN_RADIUS && !inBeaconScanZone) {
                        inBeaconScanZone = true
                    }
                    // find if we have the specific beacon in range
                    var foundBeacon: SolbedexBeacon? = null
                    if(beacons != null){
                        for (b in beacons) {
                            // A beacon matches when major is equal and minor is equal (minor is
                            // compared as Float). The first match wins.
                            if (b != null && fenceb.major == b.major && fenceb.minor.toFloat() == b.minor.toFloat()) {
                                foundBeacon = b
                                break
                            }
                        }
                    }
                    // The fence counts as inside only if the scanned proximity is as close as, or
                    // closer than, the fence's proximity, and the fence is within
                    // BEACON_SCAN_RADIUS. For example, a scanned near (rank 1) against a fence set
                    // to far (rank 2) qualifies.
                    if (foundBeacon != null && proximityLessOrEquals(
                            foundBeacon.proximity,
                            fenceb.proximity
                        ) && distFenceBorder < BEACON_SCAN_RADIUS
                    ) {
                        if (!fenceb.inside) {
                            curFenceEvent = true
                            if (mDevMode)
                                Log.d(
                                    TAG,
                                    "====== Triggered event: Entered " + fence.name + "(" + fenceb.proximity + ") ======"
                                )
                        }
                        if (fenceb.dwelled) {
                            curFenceEvent = true
                            if (mDevMode)
                                Log.d(
                                    TAG,
                                    "====== Triggered event: Dwelled " + fence.name + "(" + fenceb.proximity + ") ======"
                                )
                        }
                        insideFence = true
                    } else {
                        // A beacon exit has no accuracy margin. Losing the match, a farther
                        // proximity, or moving beyond 150 m all exit at once.
                        if (fenceb.inside) {
                            curFenceEvent = true
                            if (mDevMode)
                                Log.d(
                                    TAG,
                                    "====== Triggered event: Exited " + fence.name + "(" + fenceb.proximity + ") ======"
                                )
                        }
                    }
                }

                // check if this is a new minimun distance
                if (distFenceBorder < minDist) {
                    minDist = distFenceBorder
                }
            }
            // set the official minimun distance
            mMinDist = minDist

            // Shown in whole rounded metres, or as N/A when no fence set a distance, for example
            // because every fence was skipped for having no active events.
            val distance:String = if(mMinDist < Double.MAX_VALUE / 2) Math.round(mMinDist).toString() else  "N/A"
            SolbedexDataManager.getInstance()?.setMinDistance(distance)
            SolbedexDataManager.getInstance()?.setInside(insideFence)
            val intentStatus = Intent()
            intentStatus.action = "SOLBEDEX_NEW_DISTANCE_NEW"
            intentStatus.putExtra("distance", distance)
            intentStatus.putExtra("inside", insideFence)
            // Sent for listeners outside the worker on every run that has fences, not only in dev
            // mode.
            mCtx.sendBroadcast(intentStatus)

            // Recognition runs only while the device is inside a fence that has no active dwell
            // events. Otherwise it is stopped and the state is forced to idle, so isActivityMoving
            // no longer holds back scheduling below.
            if(isCanUseActivityRecognitions) {
                if (needActivityRecognition) {
                    if (mDevMode) Log.d(TAG, "Listen activity recognition usage")
                    ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this)
                }else{
                    if (mDevMode) Log.d(TAG, "Stop activity recognition usage")
                    ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition()
                    setIdleState()
                }
            }

            // set beacon scan off or on
            if (inBeaconScanZone) {
                // startBeaconUpdate clears mBeaconFirstScan, so a run that first enters a beacon
                // zone sends no observation. The next BroadcastBeaconUpdate sets the flag again
                // and re-runs handleFences with scan results.
                startBeaconUpdate()
            } else {
                cancelBeaconUpdate()
            }

            // ====================== If we have events, send it ======================
            if (curFenceEvent && mBeaconFirstScan ) {

                // The beacon list is built from every scanned beacon, not only matched ones. A
                // null entry becomes zeros and null strings.
                val beaconData = ArrayList<BeaconData>()
                val gpsData: GPSData
                // Use previous location if line crossed
                if (!mLineCrossed) {
                    if (mDevMode) {
                        Log.d(TAG, "Location: " + curLocation?.latitude + ", " + curLocation?.longitude)
                    }
                    // Missing location fields fall back to 0.0, so a report can carry 0,0
                    // coordinates.
                    gpsData = GPSData(curLocation?.latitude?:0.0, curLocation?.longitude?:0.0, curLocation?.accuracy?:0.0f)
                } else {
                    if (mDevMode) {
                       Log.d(TAG, "Location: " + prevLocation?.latitude + ", " + prevLocation?.longitude)
                    }
                    gpsData = GPSData(prevLocation?.latitude?:0.0, prevLocation?.longitude?:0.0, prevLocation?.accuracy?:0.0f)
                }
                if(beacons != null) {
                    for (beacon in beacons) {
                        if (mDevMode)
                            Log.d(
                                TAG,
                                "Beacon: " + beacon?.uuid + " - Major: " + beacon?.major + " - Minor: " + beacon?.minor + " - Proximity: " + beacon?.proximity + " - TxPower: " + beacon?.txPower + " - RSSI: " + beacon?.rssi
                        )
                        beaconData.add(
                            BeaconData(
                                beacon?.uuid,
                                beacon?.major ?: 0,
                                beacon?.minor ?: 0,
                                beacon?.proximity,
                                beacon?.txPower ?: 0,
                                beacon?.rssi ?: 0
                            )
                        )
                    }
                }

                val tags: Map<String, String> = SolbedexSettingsManager.getInstance(mCtx)!!.tags

                var isObservationSent =
                    false

                // The send runs on Dispatchers.IO and is joined, so handleFences suspends, without
                // blocking its dispatcher, until sending and rescheduling finish. A failed send is
                // retried exactly once.
                val job = GlobalScope.launch(Dispatchers.IO) {
                    if(mDevMode)
                        Log.i(TAG, "Start sending Observation!")
                    isObservationSent = sendObservation(gpsData, tags, beaconData.toTypedArray())
                    if (mDevMode)
                        Log.d(TAG, "Observation sent result - " + isObservationSent + "!")
                    if (!isObservationSent) {
                        if (mDevMode)
                            Log.d(TAG, "Observation result is false, resend...")
                        isObservationSent = sendObservation(gpsData, tags, beaconData.toTypedArray())
                        if (mDevMode)
                            Log.d(TAG, "Resend observation result - " + isObservationSent + "!")
                    }
                    if (mDevMode)
                        Log.i(TAG, "Observation status - " + isObservationSent + "!")

                    // For a crossing, the first report used the previous point. This second report
                    // gives the current position, and its result does not affect scheduling.
                    if (mLineCrossed){
                        val gpsCurrentData = GPSData(curLocation?.latitude?:0.0, curLocation?.longitude?:0.0, curLocation?.accuracy?:0.0f)
                        val isSent = sendObservation(gpsCurrentData, tags, beaconData.toTypedArray())
                        if (mDevMode)
                            Log.d(TAG, "Observation LineCrossed current location sent status - $isSent!")
                    }

                    // Only a successful send reschedules here. When recognition is in use and the
                    // device is moving, no alarm is set, and onActivityStateChanged triggers the
                    // next fix.
                    if (isObservationSent) {
                        if(isCanUseActivityRecognitions) {
                            if (needActivityRecognition && this@SolbedexService.isActivityMoving()) {
                                Log.i(TAG, "Device using activity recognition. Waiting events...")
                            } else {
                                if (mDevMode)
                                    Log.d(
                                        TAG,
                                        "Observation sent. Calculate interval and set a new gps update"
                                    )
                                calculateIntervalAndAccuracy()
                                setGPSUpdate(mInterval, 18)
                            }
                        }else {
                            if (mDevMode)
                                Log.d(
                                    TAG,
                                    "Observation sent. Calculate interval and set a new gps update"
                                )
                            calculateIntervalAndAccuracy()
                            setGPSUpdate(mInterval, 18)
                        }
                    }
                }
                job.join()

                // After a successful send the method ends here. A failed send falls through to the
                // exit and recognition scheduling below, so the loop still gets an alarm.
                if (isObservationSent) {
                    return
                }
            }

            // With recognition allowed, an exit event pending and the device inside a fence
            // without dwell events, the next fix normally comes from recognition. A timed alarm is
            // set only when recognitionUpdateEvent says one is due, and the chosen interval is
            // recorded there.
            if (isCanUseActivityRecognitions && hasExitEvent && needActivityRecognition) {
                ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this)
                Log.i(TAG, "Device using activity recognition. Waiting for recognition events...")
                if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                    calculateIntervalAndAccuracy()
                    recognitionUpdateEvent.setScheduledTime(mInterval)
                    setGPSUpdate(mInterval, 50)
                }
                trigerEventTime = 0
            } else {
                Log.d(TAG, "Event_triggered $curFenceEvent hasExitEvent $hasExitEvent")
                // Counts up in steps of 20 and stops at 60: 0, 20, 40, 60, 60.
                if (trigerEventTime + trigerEventStep <= trigerEventMaxTime) {
                    trigerEventTime += trigerEventStep
                }
                calculateIntervalAndAccuracy()
                Log.d(TAG, "Request gps update. Cur_location have speed ${curLocation?.speed} meters/second. Interval $mInterval sec.")
                // Default path: the alarm uses the interval derived from speed and distance, and
                // the recognition bookkeeping is cleared afterwards.
                setGPSUpdate(mInterval, 32)
                recognitionUpdateEvent.clear()
            }
            return

        }

        // Reached when the point could not be built or no fences are cached. Scanning stops
        // because no beacon fence can be evaluated.
        cancelBeaconUpdate()

        if (mDevMode)
            Log.d(TAG, "Is device moving? ${isActivityMoving()}")


        // While recognition reports moving, a timed fix is set only when one is due; otherwise the
        // method waits for onActivityStateChanged.
        if (isCanUseActivityRecognitions && this@SolbedexService.isActivityMoving()) {

            if (recognitionUpdateEvent.isEventWaitingUpdateTime()) {
                calculateIntervalAndAccuracy()
                recognitionUpdateEvent.setScheduledTime(mInterval)
                setGPSUpdate(mInterval, 16)
            }
            return
        }

        if (mDevMode)
            Log.i(
                TAG,
                "Device is idle too long inside a fence, decreasing measurement interval for GPS update"
            )
        // Idle, or recognition unavailable: the next fix comes after RETRY_INTERVALS[2] = 1800
        // seconds, that is 30 minutes.
        setGPSUpdate(RETRY_INTERVALS[2], 4)

    }

    /**
     * Posts one observation synchronously on an IO coroutine and suspends until it finishes,
     * holding a partial wake lock so the CPU stays awake during the network call. It returns true
     * only for an HTTP success with a body. In that case each returned event is confirmed into
     * local fence state and, outside the silence time, turned into a notification. Any exception
     * during the request or its handling gives false.
     */
    suspend fun sendObservation(gpsdata: GPSData,
                                tags: Map<String, String>,
                                beacondata: Array<BeaconData>):Boolean {
        var result = false
        val powerManager = mCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
        // acquire() is called without a timeout, so the lock is held until the release that
        // follows the join.
        wakeLock.acquire()

        GlobalScope.launch(Dispatchers.IO) {
            if (mDevMode)
                Log.i(TAG,"Sending observation to server...")

            try {
                val serverRequest = mRetrofit.create(IServerRequests::class.java)
                val res = serverRequest.sendObservation(
                    "/observation",
                    ObservationRequest(gpsdata,
                        beacondata,
                        tags,
                        SolbedexSettingsManager.getInstance(mCtx)!!.installID))
                // execute() blocks the IO thread until the response arrives. Retrofit reports
                // non-2xx responses through isSuccessful being false rather than through an
                // exception.
                val response = res.execute()
                if (response.isSuccessful) {
                    if (mDevMode) {
                        Log.i(TAG, "Observation was sent successfully!")
                    }
                    if (mDevMode) {
                        // The report-sent broadcast goes out only in dev mode.
                        val intentStatus = Intent()
                        intentStatus.action = "SOLBEDEX_REPORT_SENT_NEW"
                        mCtx.sendBroadcast(intentStatus)
                    }
                    if (response.body() != null) {
                        val observation_res = response.body()

                        if (mDevMode) {
                            Log.d(TAG, "Id - " + observation_res!!.id)
                        }
                        if (mDevMode) {
                            Log.d(TAG, "Events - " + observation_res!!.events)
                        }
                        val eventData: List<EventData>? = observation_res?.events
                        if (eventData != null) {
                            for (event in eventData) {

                                // confirm event by disabling for next period (for exit or dwell)
                                if (event.proximity != null) { // beacon fence
                                    // Beacon events carry a proximity and are matched on id plus
                                    // proximity; other events are matched on id alone. Confirming
                                    // disables that event type, so the same event is not reported
                                    // again.
                                    confirmEvent(event.locationID, event.eventType, event.proximity)
                                } else {
                                    confirmEvent(event.locationID, event.eventType)
                                }
                                if (event.data != null) {
                                    if (mDevMode)
                                        Log.d(TAG, "Event Data - " + event.data)
                                    // During silence time the events are still confirmed; only the
                                    // notification is dropped.
                                    if (!UtilFunctions.checkSilenceTime(mCtx)) {
                                        if (mDevMode)
                                            Log.d(TAG, "Silence time: NO")
                                        NotificationSender.sendTriggeredEvent(mCtx, event)
                                    } else if (mDevMode)
                                        Log.i(TAG, "Silence time: YES (ignoring messages)")
                                }
                            }
                        }
                        result = true
                    } else {
                        // A 2xx response without a body counts as a failure and is reported
                        // through ExceptionManager.
                        ExceptionManager.sendException(mCtx, mRetrofit, NullPointerException("responce.body is null"), HashMap<String, String>())
                        result = false
                    }

                } else {
                    result = false
                }
            }
            catch (e: Exception) {
                if (mDevMode)
                    Log.i(TAG, "No internet connection!")
                result = false
            }
        }.join()
        wakeLock.release()
        return result
    }

    // mark event as used
    private fun confirmEvent(id : Long, etype: String) {
        // Applies a server-confirmed event to the first fence with this id. Exit marks the fence
        // outside, dwell clears the dwell flag and keeps it inside, entry marks it inside, and
        // crossing leaves the state unchanged. Each of these sends a named broadcast carrying the
        // fence name. All events of that type on the fence are then deactivated. An unknown type
        // sends no broadcast, and an unknown id changes nothing.
        var intentStatus: Intent? = null
        val fences = SolbedexDataManager.getInstance()?.fences //get all fences
        if (fences != null) {
            for (f in fences) {
                if (f.id == id) { // get fence by id
                    when (etype) {
                        "exit" -> {
                            f.setInside(false)
                            intentStatus = Intent()
                            intentStatus.action = "SolbedexEventExit"
                            intentStatus.putExtra("SolbedexLocationName", f.name)
                            mCtx.sendBroadcast(intentStatus)
                        }
                        "dwell" -> {
                            // Clearing dwelled stops handleFences from re-triggering the dwell
                            // event on every run.
                            f.setDwelled(false)
                            f.setInside(true)
                            intentStatus = Intent()
                            intentStatus.action = "SolbedexEventDwell"
                            intentStatus.putExtra("SolbedexLocationName", f.name)
                             mCtx.sendBroadcast(intentStatus)
                        }
                        "entry" -> {
                            f.setInside(true);
                            intentStatus = Intent()
                            intentStatus.action = "SolbedexEventEnter"
                            intentStatus.putExtra("SolbedexLocationName", f.name)
                                mCtx.sendBroadcast(intentStatus)
                        }
                        "crossing" -> {
                            intentStatus = Intent()
                            intentStatus.action = "SolbedexEventCross"
                            intentStatus.putExtra("SolbedexLocationName", f.name)
                            mCtx.sendBroadcast(intentStatus)
                        }
                    }
                    confirmEventType(f, etype)
                    return;
                }
            }
        }
    }


    // confirm beacon fence event
    private fun confirmEvent(id : Long, etype: String, proximity: String) {
        // Beacon variant. It skips fences that are not of type beacon and beacon fences whose
        // proximity differs, so one location id can hold separate fences per proximity. The
        // broadcast name appends the proximity, for example name(near). There is no crossing case
        // here.
        var intentStatus: Intent? = null
        val fences = SolbedexDataManager.getInstance()?.fences
        if (fences != null) {
            for (f in fences) {
                // check if non-beacon fence
                if (f.id != id || f.type != "beacon") continue
                // find event with same id and proximity
                val fb = f as SolbedexFenceBeacon
                 if (!(fb.proximity == proximity)) continue

                when (etype) {
                    "exit" -> {
                        fb.setInside(false)
                        intentStatus = Intent()
                        intentStatus.action = "SolbedexEventExit"
                        intentStatus.putExtra("SolbedexLocationName", f.name + "(" + fb.proximity + ")")
                         mCtx.sendBroadcast(intentStatus)
                    }
                    "dwell" -> {
                        fb.setDwelled(false)
                        fb.setInside(true)
                        intentStatus = Intent()
                        intentStatus.action = "SolbedexEventDwell"
                        intentStatus.putExtra("SolbedexLocationName", f.name + "(" + fb.proximity + ")")
                        mCtx.sendBroadcast(intentStatus)
                    }
                    "entry" -> {
                        fb.setInside(true)
                        intentStatus = Intent()
                        intentStatus.action = "SolbedexEventEnter"
                        intentStatus.putExtra("SolbedexLocationName", f.name + "(" + fb.proximity + ")")
                         mCtx.sendBroadcast(intentStatus)
                    }
                }
                confirmEventType(f, etype)
                return
            }
        }
    }

    // disables active event of that type until it's enabled again
    private fun confirmEventType(fence: SolbedexFence, etype: String) {
        // Deactivates every event of the given type, not just one. Once no active event remains,
        // handleFences skips the fence. Requires a non-null events list.
        for (e in fence.events!!) {
            if (e.type == etype ){
                e.isActive = false
            }
        }
    }


    // calculate distance from location to polygon
    private fun calculateDistance(geometry1: Geometry?, geometry2: Geometry?):Double {

        // Returns the great-circle distance in metres between the coordinate of geometry2 and the
        // first point returned by SolbedexDistanceOp.nearestPoints. The distance is negated when
        // SolbedexDistanceOp.isInside reports inside. Coordinate values above 180 or below -180
        // are first shifted by 360, so 190 becomes -170. If either geometry is null, the method
        // returns Double.MAX_VALUE and reports which side was null.
        var distanse = Double.MAX_VALUE
        if (geometry1 != null && geometry2 != null) {
        // adjust coordinates to [-180, 180]
        for (i in 0..(geometry1.getCoordinates().size - 1)) {
            if (geometry1.getCoordinates()[i].x > 180)
                geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x - 360.0
            if (geometry1.getCoordinates()[i].y > 180)
                geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y - 360.0
            if (geometry1.getCoordinates()[i].x < -180)
                geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x + 360.0
            if (geometry1.getCoordinates()[i].y < -180)
                geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y + 360.0
        }
        // get longitude/latitude by nearest point
        var points = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)
        val nearest = points!![0]
        val center = geometry2.coordinate
        val inside =  SolbedexDistanceOp.isInside(geometry1, geometry2)

        // Haversine formula
        val d2r = 0.017453292519943295 // Math.PI/180
        // Differences are in radians, with x as longitude and y as latitude, matching the WKT that
        // handleFences builds.
        val dlong: Double = (center.x - nearest.x) * d2r
        val dlat: Double = (center.y - nearest.y) * d2r
        val a: Double = Math.pow(Math.sin(dlat / 2.0), 2.0) + (Math.cos(nearest.y * d2r)
                * Math.cos(center.y * d2r)
                * Math.pow(Math.sin(dlong / 2.0), 2.0))
        // Haversine central angle, multiplied below by the equatorial radius of 6378137 m. For
        // example, 0.001 degrees of latitude gives dlat = 1.745e-5 rad, c ≈ 1.745e-5, and a
        // distance of about 111 m.
        val c: Double = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
        distanse = EARTH_RADIUS * c

        // A negative value inside lets callers treat a result of zero or less as inside, as
        // handleFences does for point and polygon fences.
        if (inside) {
            distanse = -distanse
        }
        } else {
            val data = HashMap<String, String>()
            if (geometry1 == null) {
                data["geometry1"] = "null"
            }
            if (geometry2 == null) {
                data["geometry2"] = "null"

            }
            ExceptionManager.sendException(mCtx, mRetrofit, NullPointerException("Calculating distance returned an error"), data)
        }
        return distanse
    }



    /**
     * Any shared point counts as a crossing, including touching endpoints, following JTS
     * intersects semantics.
     */
    private fun crossingLines(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }

    // check if proximity1 less or equals do proximity2
    private fun proximityLessOrEquals(proximity1: String, proximity2: String): Boolean {
        // Ranks immediate 0, near 1, far 2 and unknown 3, and returns whether the first proximity
        // is no farther than the second. For example, (immediate, far) is true and (far, near) is
        // false. Any string outside these four makes the !! throw NullPointerException.
        val prox = HashMap<String, Int>()
        prox.put("immediate", 0)
        prox.put("near", 1)
        prox.put("far", 2)
        prox.put("unknown", 3)
        val rank1 = prox.get(proximity1)!!
        val rank2 = prox.get(proximity2)!!
        if(rank1 <= rank2){
            return true
        }else{return false}
    }



    /**
     * Turns the latest fix into mInterval and a GPS priority. It runs at most once per accepted
     * location: mLocationUpdated is cleared at the start, and only WorkReceiver sets it again, so
     * later calls keep the previous mInterval. The interval is the time to reach the nearest
     * border at the averaged speed, divided by SENSITIVITY, then capped by pending dwell and
     * cooldown times and clamped to [MIN_INTERVAL, MAX_INTERVAL]. Example: mMinDist 1200 m,
     * average 28 and fix speed 10 give an average of 19; 1200 / 19 truncates to 63, 63 / 2 = 31.5,
     * which rounds to 32 seconds.
     */
    private fun calculateIntervalAndAccuracy() {

        if (mLocationUpdated) {
            mLocationUpdated = false
            val initLocation = SolbedexDataManager.getInstance()?.initLocation
            val location = SolbedexDataManager.getInstance()?.currentLocation
            // distanceToInit stays 0 when either location is missing, so the out-of-zone reset
            // below cannot fire in that case.
            var interval = 0
            var distanceToInit = 0.0f
            var accuracy = 0
            if (location != null && initLocation != null) {
                //get distance in meters
                distanceToInit = initLocation.distanceTo(location)
            }
            // speed in m/s
            var speed = location?.speed?:0.0f
            var gpsAccuracy = location?.accuracy?:0.0f;
            if (mDevMode)
                Log.d(TAG, "Speed         = " + speed + "m/s")
            // Each new fix is averaged into mAverageSpeed, which starts at 28, so it follows the
            // real speed both up and down.
            mAverageSpeed = (mAverageSpeed + speed) / 2
            // don't let the speed drop below some minimum to prevent long update intervals
            if (mAverageSpeed < MIN_SPEED) {
                // Floor of 0.5 m/s. Standing still halves the average on each fix, 28, 14, 7, 3.5,
                // 1.75, 0.875, after which 0.4375 is raised to 0.5.
                mAverageSpeed = MIN_SPEED
            }

            if (mDevMode)
                Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s")

            // Catches NaN and infinity, since NaN fails both comparisons. The bad value is
            // reported and the average falls back to MIN_SPEED.
            if ( !(mAverageSpeed > 0 && mAverageSpeed <= Float.MAX_VALUE) ) {
                val data = HashMap<String, String>()
                data["speed"] = speed.toString()
                data["mAverageSpeed"] = mAverageSpeed.toString()
                ExceptionManager.sendException(mCtx, mRetrofit, NullPointerException("Calculating avg speed returned an error"), data)
                mAverageSpeed = MIN_SPEED
            }
            if (mDevMode) {
                if (mMinDist < Double.MAX_VALUE / 2) {
                    Log.d(TAG, "Min Dist      = " + mMinDist + "m")
                } else {
                    Log.d(TAG, "Min Dist      = N/A")
                }
            }

            // Truncation happens twice here: distance divided by speed is cut to whole seconds
            // before dividing by SENSITIVITY, and then Math.round on the Float rounds halves up.
            interval = Math.round(((mMinDist / mAverageSpeed).toInt()/SENSITIVITY)).toInt()

            // is there any dwell event less than current interval
            val dwell = getTimeBeforeDwell()
            // A dwell due sooner shortens the wait. For example, 20 seconds left in a dwell window
            // beats a 32-second interval.
            if (interval > dwell) {
                interval = dwell
            }
            // is there any cooldown less than current interval
            val cooldown = getTimeBeforeCooldownPass()
            if (interval > cooldown) {
                interval = cooldown
            }

            // sanity check
            if (interval > MAX_INTERVAL) {
                if (mDevMode)
                    Log.d(TAG, "Interval is too long. Set to MAX_INTERVAL = " + MAX_INTERVAL)
                interval = MAX_INTERVAL
            }

            // sanity check
            if (interval <= MIN_INTERVAL) {
                // The test uses <=, so anything of 5 or less, including 0 from an already-expired
                // dwell window, becomes 5.
                if (mDevMode)
                    Log.d(TAG, "Interval is too short. Set to MIN_INTERVAL = " + MIN_INTERVAL)
                interval = MIN_INTERVAL
            }


            if (mDevMode)
                Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m")
            // Within NEAR_BORDER_DISTANCE priority 2 is selected, overwriting whatever
            // changeAccuracy set earlier.
            if (mMinDist < NEAR_BORDER_DISTANCE) {
                SolbedexSettingsManager.getInstance(mCtx)!!.setGPSPriority(2)
                accuracy = 2
            } else {
                SolbedexSettingsManager.getInstance(mCtx)!!.setGPSPriority(1)
                accuracy = 1;
                mHighAccuracyTried = false
            }

            // Moving more than OUT_ZONE_RADIUS (2000 m) from the initial location clears it and
            // forces a 5-second interval. The next location broadcast then finds no initLocation
            // and re-arms the alarm at mInterval.
            if(distanceToInit > OUT_ZONE_RADIUS){
                SolbedexDataManager.getInstance()?.setInitLocation(null)
                interval = MIN_INTERVAL
                if (mDevMode)
                    Log.d(TAG, "Updating fences after $MIN_INTERVAL" + "s")
            }
            mInterval = interval

            if (mDevMode) {
                // Dev-mode-only status broadcast carrying the chosen values.
                val intentStatus = Intent()
                intentStatus.action = "SOLBEDEX_NEW_INTERVAL_NEW"
                intentStatus.putExtra("interval", interval)
                intentStatus.putExtra("avgspeed", mAverageSpeed)
                intentStatus.putExtra("speed", speed)
                intentStatus.putExtra("gpsaccuracy", gpsAccuracy)
                intentStatus.putExtra("accuracy", accuracy)
                mCtx.sendBroadcast(intentStatus)
            }


        }
    }

    /**
     * Returns the seconds until the earliest running cooldown ends, plus a 5-second margin, taken
     * over all events with cooldownCurrent >= 0. For example, a period of 60 with a current value
     * of 50 gives 10 + 5 = 15. A cooldown that has already run past its period counts as 0, giving
     * 5. With no running cooldown it returns Int.MAX_VALUE, which leaves the interval unchanged.
     * cooldownPeriod must be non-null for every running event, or the !! throws.
     */
    private fun getTimeBeforeCooldownPass(): Int {
        val fences = SolbedexDataManager.getInstance()?.fences

        var minTime = java.lang.Integer.MAX_VALUE
        var curTime = 0
        if (fences != null) {
            for (fence in fences) {
                if (fence.events != null)
                    for (event in fence.events!!) {
                        if (event.cooldownCurrent >= 0) {
                            curTime = event.cooldownPeriod!! - event.cooldownCurrent
                            if (curTime < minTime) {
                                minTime = curTime
                            }
                        }
                    }
            }
        }
        // can't be negative
        if (minTime < 0) {
            minTime = 0
        }
        // add safety delay
        if (minTime < java.lang.Integer.MAX_VALUE) {
            minTime = minTime + 5
        }
        return minTime
    }

    /**
     * Returns the seconds left in the shortest active, already-dwelled dwell event among fences
     * the device is inside. For example, a dwellWindow of 120 with 90 dwelledSeconds gives 30. A
     * negative result is clamped to 0, which calculateIntervalAndAccuracy then raises to
     * MIN_INTERVAL. If there is no such event, it returns Int.MAX_VALUE.
     */
    private fun getTimeBeforeDwell(): Int {
        val fences = SolbedexDataManager.getInstance()?.fences
        var minTime = java.lang.Integer.MAX_VALUE
        var curTime = 0
        if (fences != null) {
            for (fence in fences) {
                if (fence.inside && fence.events != null) {
                    for (event in fence.events!!) {
                        if (event.type == "dwell" && event.isDwelled && event.isActive) {
                            curTime = event.dwellWindow - fence.dwelledSeconds
                            if (curTime < minTime) {
                                minTime = curTime
                            }
                        }
                    }
                }
            }
        }
        // can't be negative
        if (minTime < 0) {
            minTime = 0
        }
        return minTime
    }



    /**
     * Starts scanning only once per scanning period. On Android O and later the service is
     * launched with startForegroundService, which requires SolbedexBeaconManager to call
     * startForeground promptly. Clearing mBeaconFirstScan holds back observations until a
     * scan-result broadcast arrives.
     */
    private fun startBeaconUpdate() {

        if (!mBeaconScanning) {
            mBeaconScanning = true
            mBeaconFirstScan = false
            if (mDevMode)
                Log.i(TAG, "Starting beacon update");
            // is beacon scanning service is not running, start it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mCtx.startForegroundService(Intent(mCtx, SolbedexBeaconManager::class.java))
            }
            else {
                mCtx.startService(Intent(mCtx, SolbedexBeaconManager::class.java))
            }

            SolbedexDataManager.getInstance()?.setScanning(true)

            val intentStatus = Intent()
            intentStatus.action = "SOLBEDEX_BEACON_SCAN_NEW"
            intentStatus.putExtra("scanning", true)
            mCtx.sendBroadcast(intentStatus)


        }
    }




    /**
     * Launches a GlobalScope coroutine that only suspends, workerTime times for workerDelay each,
     * and returns its Job. If that Job is stored in lockWorkerJob, onStopped cancels it.
     */
    fun lockWorker():Job{

        return GlobalScope.launch {
            for(i in 0 until workerTime){
                delay(workerDelay)
            }
        }
    }

    /**
     * Number of delay iterations in lockWorker.
     */
    private val workerTime = 60

    // Broadcast receiver
    inner class WorkReceiver : BroadcastReceiver() {
        /**
         * Maps broadcast actions onto the tracking loop. Fence handling started from here runs in
         * GlobalScope on the main dispatcher, so onReceive returns immediately while handleFences
         * continues.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (mDevMode)
                Log.d(TAG, "Received broadcast: $action")
            when (intent.action) {
                "SOLBEDEX_UPDATE_FENCES_NEW" -> {
                    // Only schedules a fix five seconds out, through updateFences.
                    if (mDevMode)
                        Log.i(TAG, "------- Updating fences -------");
                    updateFences()
                }
                "SOLBEDEX_NEW_INSTANCE_ID_NEW" ->{
                    if (mDevMode)
                        Log.i(TAG, "------- New instance id -------");
                    val instanceId = SolbedexSettingsManager.getInstance(mCtx)!!.instanceId
                    Log.d(TAG, "Instance ID: $instanceId")
                    val installID = SolbedexSettingsManager.getInstance(mCtx)!!.installID
                    if (installID >= 0) {
                        updateInstanceId(instanceId, installID)
                    }
                }
                "GEOFENCE_EXIT_RECEIVED"->{
                    Log.d(TAG, "------- Service Received Exit -------");

                    Log.d("API", "Use cases state - ${useCases}")

                    useCases?.let {
                        Log.d(
                            "API",
                            "Destroyed start ${it.sharedPreferenceUseCases.getAllCurrentFencesAPI.invoke()}"
                        )

                        if (it.sharedPreferenceUseCases.getAllCurrentFencesAPI.invoke().isEmpty()) {
                            Log.d("API", "Stop service")
                            onDestroy()
                        }
                    }

                }
                "BroadcastGeoInitLocation"->{
                    val location = SolbedexDataManager.getInstance()?.initLocation
                    if (location != null) {
                        if (mDevMode)
                            Log.i(TAG, "------- New INIT location = " + location.latitude + ", " + location.longitude +" -------");
                    }else{
                        if (mDevMode)
                            Log.i(TAG, "initLocation or currentLocation are null, waiting for next GPS update...")
                        // we got no location yet so try again in normal timeframe
                        setGPSUpdate(mInterval, 8)
                    }
                }
                "BroadcastGeoCurrentLocation"->{
                    if (intent.hasExtra("location")){
                        if (mDevMode)
                            Log.i(TAG, "Action with location on board")

                        // The !! requires the array; an extra of another type makes
                        // getDoubleArrayExtra return null, and the !! then throws.
                        val locationArr = intent.getDoubleArrayExtra("location")
                        val location = Location("")
                        location.latitude = locationArr!![0]
                        location.longitude = locationArr[1]
                        location.accuracy = 10f
                        if (mDevMode)
                            Log.i(TAG, "Location - $location")

                        SolbedexDataManager.getInstance()?.setCurrentLocation(location)
                    }

                    val initLocation = SolbedexDataManager.getInstance()?.initLocation
                    val location = SolbedexDataManager.getInstance()?.currentLocation
                    if (initLocation != null && location != null) {

                        var distance =
                            location.distanceTo(initLocation)
                        if (mDevMode)
                            Log.i(TAG, "------- New location = " + location.latitude + ", " + location.longitude + "; Distance from initial location = " + distance + "m -------")

                        // set location updated to true so interval/accuracy can be calculated
                        mLocationUpdated = true
                        val locAccuracy = location.accuracy
                        // Fixes better than 1000 m reset the bad-accuracy state and run
                        // handleFences; worse fixes back off.
                        if(locAccuracy< MIN_ACCURACY){
                            resetBadAccuracyInterval()
                            resetAccuracyBadCounter()
                            // Runs on the main thread but suspends while an observation is
                            // sent, so the receiver does not block on the network.
                            GlobalScope.launch(Dispatchers.Main) {
                                handleFences()
                            }

                        }else{
                            if(mDevMode)
                                Log.i(TAG, "GPS accuracy is bad (" + locAccuracy + "m), waiting for next GPS update...")
                            increaseAccuracyBadCounter()
                            // calculateBadAccuracyUpdateTime advances on every call and is called
                            // twice here, so each bad fix moves the delay forward by 20 s. The
                            // first bad fix schedules 20 s, the next 40 s, and so on up to the
                            // 200-second cap.
                            accuracyBadInterval = calculateBadAccuracyUpdateTime()
                            setGPSUpdate(calculateBadAccuracyUpdateTime(), 9)

                        }


                    }else{
                        if (mDevMode)
                            Log.i(TAG, "initLocation or currentLocation are null, waiting for next GPS update...")
                        // we got no location yet so try again in normal timeframe
                        setGPSUpdate(mInterval, 10)
                    }
                }
                "BroadcastGeoCurrentLocationOffline"->{
                    if (mDevMode)
                        Log.i(TAG, "Read fences for offline")
                    if (intent.hasExtra("location")){
                        if (mDevMode)
                            Log.i(TAG, "Action with location on board")
                        val locationArr = intent.getDoubleArrayExtra("location")
                        val location = Location("")
                        location.latitude = locationArr!![0]
                        location.longitude = locationArr[1]
                        location.accuracy = 10f
                        if (mDevMode)
                            Log.i(TAG, "Location - $location")

                        GlobalScope.launch(Dispatchers.Main) {
                            getFences(location, GEO_RADIUS)
                        }
                    }
                }
                "BroadcastBeaconUpdate"->{
                    if (mDevMode)
                        Log.i(TAG, "------- New beacon update -------")
                    // check if first beacon job scan
                    if (!mBeaconFirstScan) {
                        // A scan result marks the first scan as done, which lets handleFences send
                        // observations again. Whenever fences are cached, the fence check then
                        // re-runs with the fresh beacons.
                        mBeaconFirstScan = true
                    }

                    if (SolbedexDataManager.getInstance()?.fences != null) {
                        GlobalScope.launch(Dispatchers.Main) { handleFences() }
                    }

                }
            }
        }
    }

}
