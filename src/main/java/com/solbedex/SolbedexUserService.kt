/*
 * Provides a base foreground service that turns in-app broadcasts into calls on abstract hooks,
 * which subclasses implement. onCreate registers a single receiver for ten actions on the
 * application context and then posts a foreground notification built from the subclass's title,
 * icon and intent. Each action's extras become arguments to the matching hook, and geofence enter,
 * exit and dwell are wrapped as SolbedexActionData maps keyed by an "id". onDestroy cancels the
 * timer and unregisters the receiver before calling the superclass.
 */
package com.solbedex

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.services.NotificationSender
import java.util.Timer
import kotlin.math.roundToInt

abstract class SolbedexUserService : Service() {

    private val CHANNEL_ID = "SolbeDex location update"
    private var isForegroundState = true
    private val timer = Timer()

    @Keep
    companion object {
        const val ACTION_FOREGROUND = "foreground_state"
        const val ACTION_SERVICE = "service_state"
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * These three getters must all return non-null, or createForegroundNotification returns before
     * startForeground is ever called.
     */
    abstract fun getNotificationIntent(): Intent?

    abstract fun getNotificationTitle(): String?

    abstract fun getNotificationSmallIconId(): Int?

    abstract fun newInitLocation(location: Location)

    /**
     * Receives the distance already rounded to whole meters as a string, and only when it is below
     * 50000.
     */
    abstract fun newDistance(distance: String, inside: Boolean)

    abstract fun beaconScan(scanning: Boolean)

    /**
     * The list comes from the "fences" parcelable extra and is passed on only when that extra is
     * present.
     */
    abstract fun newFenceList(fences: ArrayList<SolbedexFenceView>)

    abstract fun solbedexActionData(solbedexActionData: SolbedexActionData)

    abstract fun solbedexActionBasic(solbedexActionBasic: SolbedexActionBasic)

    abstract fun newLogMessage(message: String)

    /**
     * The receiver is registered before the notification is posted, so broadcasts are handled even
     * when the notification step returns early.
     */
    override fun onCreate() {
        super.onCreate()

        val filter = IntentFilter().apply {
            addAction("BroadcastGeoInitLocation")
            addAction("SOLBEDEX_NEW_DISTANCE_NEW")
            addAction("SOLBEDEX_BEACON_SCAN_NEW")
            addAction("SOLBEDEX_NEW_FENCE_LIST_NEW")
            addAction("SolbedexActionData")
            addAction("SolbedexActionBasic")
            addAction("SolbedexLogMessage")
            addAction("GEOFENCE_ENTER_RECEIVED")
            addAction("GEOFENCE_EXIT_RECEIVED")
            addAction("GEOFENCE_DWELL_RECEIVED")
        }

        // From API 33, dynamically registered receivers must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(receiver, filter)
        }

        createForegroundNotification()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent may then
     * be null, and it is ignored here anyway.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /// Util
    private fun createForegroundNotification() {
        if (getNotificationSmallIconId() == null || getNotificationIntent() == null || getNotificationTitle() == null) {
            return
        }

        createNotificationChannel()

        // The getter is called again with an elvis return because a function result cannot be
        // smart-cast from the earlier null check.
        val notificationIntent = getNotificationIntent() ?: return

        // From API 31 a PendingIntent must state its mutability, so the immutable flag is used
        // there; older versions use FLAG_UPDATE_CURRENT, which refreshes the extras of an existing
        // request-code-0 intent.
        val pendingIntent: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(
                    this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        val smallIconId = getNotificationSmallIconId() ?: return
        // The channel used here is the one that createNotificationChannel registers on API 26 and
        // later.
        val notification = NotificationCompat.Builder(this, NotificationSender.CHANNEL_ID)
            .setContentTitle(getNotificationTitle())
            .setSmallIcon(smallIconId)
            .setContentIntent(pendingIntent)
            .build()

        // The id is always 1000, so repeated calls replace the same notification instead of adding
        // new ones.
        startForeground(createNotificationId(), notification)
    }

    private fun createNotificationId(): Int {
        return 1000
    }

    /**
     * Each step has its own try so that a failure, such as unregistering a receiver that is not
     * registered, does not skip the other step or super.onDestroy.
     */
    override fun onDestroy() {
        try {
            timer.cancel()
        } catch (e: Exception){
            e.printStackTrace()
        }
        try {
            // The receiver was registered on the application context
            applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /// Receiver
    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            val action = intent.action ?: return
            Log.d("SolbedexUserService", "Received action - ${action}")

            when (action) {
                "GEOFENCE_ENTER_RECEIVED" -> {
                    // A missing "fences" extra becomes an empty string, so the enter hook still
                    // fires.
                    val fences = intent.extras?.getString("fences") ?: ""
                    Log.d("API", "fences - ${fences}")
                    solbedexActionData(
                        SolbedexActionData(
                            mapOf(
                                "id" to "enter_geo",
                                "fences" to fences
                            )
                        )
                    )
                }
                "GEOFENCE_EXIT_RECEIVED" -> {
                    val fences = intent.extras?.getString("fences") ?: ""
                    Log.d("API", "fences - ${fences}")
                    solbedexActionData(
                        SolbedexActionData(
                            mapOf(
                                "id" to "exit_geo",
                                "fences" to fences
                            )
                        )
                    )
                }
                "GEOFENCE_DWELL_RECEIVED" -> {
                    // Dwell events carry only the id, with no fences entry.
                    solbedexActionData(
                        SolbedexActionData(
                            mapOf(
                                "id" to "dwell_geo"
                            )
                        )
                    )
                }
                "BroadcastGeoInitLocation" -> {
                    // The location is read from storage rather than from the intent; if none is
                    // stored, the broadcast is dropped.
                    val location =
                        SolbedexDataStorage(context).initLocation ?: return
                    newInitLocation(location)
                }
                "SOLBEDEX_BEACON_SCAN_NEW" -> {
                    // getBoolean yields false when the key is absent, so this returns only when
                    // the intent has no extras at all.
                    val scanning = intent.extras?.getBoolean("scanning") ?: return

                    beaconScan(scanning)
                }
                "SOLBEDEX_NEW_FENCE_LIST_NEW" -> {
                    Log.d("SolbedexUserService", "Received geofences")
                    // A failure while unparcelling the list is caught and printed, so one bad
                    // broadcast does not crash the receiver.
                    try {
                        val fences =
                            intent.extras?.getParcelableArrayList<SolbedexFenceView>("fences")
                        Log.d("SolbedexUserService", "Geofences ${fences}")
                        if (fences != null) {
                            newFenceList(fences)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "SolbedexActionData" -> {
                    // The cast throws ClassCastException if the extra holds another Serializable
                    // type, and it is not caught here.
                    val data = intent.getSerializableExtra("SolbedexActionDataContent")
                    if (data != null){
                        solbedexActionData(data as SolbedexActionData)
                    }
                }
                "SolbedexActionBasic" -> {
                    val data =
                        intent.getSerializableExtra("SolbedexActionBasicContent")
                    if (data != null) {
                        solbedexActionBasic(data as SolbedexActionBasic)
                    }
                }
                "SolbedexLogMessage" -> {
                    val message = intent.getStringExtra("SolbedexLogContent")
                    if (message != null){
                        newLogMessage(message)
                    }
                }
                "SOLBEDEX_NEW_DISTANCE_NEW" -> {
                    val distance = intent.extras?.getString("distance")
                    // This is null only when there are no extras; a missing key gives false.
                    val inside = intent.extras?.getBoolean("inside")
                    Log.d("API", "distance received - $distance inside - $inside")
                    Log.d("Test", "initial location - 11")
                    if (distance != null) {
                        try {
                            // A non-numeric string throws NumberFormatException, which is caught
                            // and logged; for example, "12345.6" becomes 12346 and is sent as
                            // "12346", while "60000" passes parsing but is silently dropped by the
                            // check below.
                            val distanceMeters = distance.toFloat()
                            if (distanceMeters < 50000) {
                                Log.d("Test", "initial location - 12")
                                newDistance(
                                    distance = distanceMeters.roundToInt().toString(),
                                    inside = inside ?: false
                                )
                            }
                        } catch (e: Exception) {
                            Log.e("API", "distance not handled - $distance", e)
                        }
                    }
                }
            }
        }
    }

    /// Notification channel
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this and post the
        // notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationSender.provideNotificationChannel()
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }
}
