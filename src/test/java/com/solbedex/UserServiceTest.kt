/*
 * Checks how a host app's SolbedexUserService subclass receives the SDK's broadcasts and when it
 * runs in the foreground. HostService reads its notification title and icon from
 * SolbedexSettingsManager and turns each callback into one text line in calls. The first test
 * fires the SDK's broadcast helpers and OfflineModeManager in a fixed order, runs the main looper,
 * and compares the full list of lines. The second creates the service once without stored settings
 * and once with a stored title and icon, and inspects the foreground notification Robolectric
 * recorded.
 */
package com.solbedex

import android.app.Notification
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.solbedex.classes.SolbedexActionBasic
import com.solbedex.classes.SolbedexActionData
import com.solbedex.classes.SolbedexFenceView
import com.solbedex.core.data.data_source.preference_storages.SolbedexDataStorage
import com.solbedex.core.data.managers.SolbedexSettingsManager
import com.solbedex.core.domain.model.service_classes.EventData
import com.solbedex.core.sendFencesBroadcast
import com.solbedex.core.sendGeofenceEnterBroadcast
import com.solbedex.core.sendGeofenceExitBroadcast
import com.solbedex.core.sendLocalBroadcast
import com.solbedex.core.sendLog
import com.solbedex.offline_mode.OfflineData
import com.solbedex.offline_mode.OfflineModeManager
import com.solbedex.services.NotificationSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app's subclass: it shows the notification settings it stored and records each callback. */
class HostService : SolbedexUserService() {
    /**
     * Lines are appended in the order the callbacks run; the first test compares the whole list,
     * so both the text of each line and the order matter.
     */
    val calls = mutableListOf<String>()
    private val settings get() = SolbedexSettingsManager.getInstance(this)!!

    override fun getNotificationIntent() = Intent(Intent.ACTION_MAIN)
    override fun getNotificationTitle() = settings.notificationTitle
    /**
     * A stored icon of -1 is reported as null, meaning no icon.
     */
    override fun getNotificationSmallIconId() = settings.notificationSmallIcon.takeIf { it != -1 }
    override fun newInitLocation(location: Location) { calls.add("init ${location.latitude}") }
    override fun newDistance(distance: String, inside: Boolean) { calls.add("distance $distance $inside") }
    override fun beaconScan(scanning: Boolean) { calls.add("beacon $scanning") }
    override fun newFenceList(fences: ArrayList<SolbedexFenceView>) { calls.add("fences ${fences.map { it.name }}") }
    override fun solbedexActionData(solbedexActionData: SolbedexActionData) {
        // The values go into the text as they come, so a missing key shows as null, as in the
        // expected "data offer null".
        calls.add("data ${solbedexActionData.getValue("id")} ${solbedexActionData.getValue("fences")}")
    }
    override fun solbedexActionBasic(solbedexActionBasic: SolbedexActionBasic) {
        calls.add("basic ${solbedexActionBasic.title} ${solbedexActionBasic.body}")
    }
    override fun newLogMessage(message: String) { calls.add("log $message") }
}

@RunWith(RobolectricTestRunner::class)
class UserServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSdkState()

    @Test
    fun hostServiceGetsEachSdkBroadcastAsItsCallback() {
        val controller = Robolectric.buildService(HostService::class.java).create()
        // The broadcast below carries no location, yet the expected line is "init 52.5", so the
        // location is stored before it is sent.
        SolbedexDataStorage(context).initLocation = Location("gps").apply { latitude = 52.5; longitude = 21.0 }
        context.sendLocalBroadcast("BroadcastGeoInitLocation")
        context.sendFencesBroadcast("SOLBEDEX_NEW_FENCE_LIST_NEW", arrayListOf(SolbedexFenceView("Park", "polygon", 0f)))
        // Per the expected list, a nearest border of 42.6 m inside a fence logs "new interval - 7"
        // and then gives distance "43" with inside true; a default OfflineData only logs "new
        // interval - -1" and gives no distance callback.
        OfflineModeManager(context).notifyNearest(OfflineData(nearestBorder = 42.6, insideFence = true))
        OfflineModeManager(context).notifyNearest(OfflineData())
        context.sendGeofenceEnterBroadcast("GEOFENCE_ENTER_RECEIVED", "[7]")
        context.sendGeofenceExitBroadcast("GEOFENCE_EXIT_RECEIVED", "[7]")
        // Event 7 with a title and body gives two callbacks: data with the id "offer" and no
        // fences value, then basic with "Hi" and "Welcome".
        NotificationSender.sendTriggeredEvent(context, EventData(7, "enter", null,
            hashMapOf("gm:msg:title" to "Hi", "gm:msg:body" to "Welcome", "gm:msg:image_url" to "", "id" to "offer")))
        context.sendLog("hello")
        context.sendBroadcast(Intent("SOLBEDEX_BEACON_SCAN_NEW").putExtra("scanning", true))
        // The broadcasts are handled on the main looper, so its queued work is run here before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("init 52.5", "fences [Park]", "log new interval - 7", "distance 43 true",
            "log new interval - -1", "data enter_geo [7]", "data exit_geo [7]", "data offer null",
            "basic Hi Welcome", "log hello", "beacon true"), controller.get().calls)
        controller.destroy()
    }

    @Test
    fun foregroundOnlyWithTheStoredNotificationSettings() {
        val plain = Robolectric.buildService(HostService::class.java).create()
        // Without a stored title or icon, the service must not show a foreground notification.
        assertNull(shadowOf(plain.get()).lastForegroundNotification)
        plain.destroy()

        SolbedexSettingsManager.getInstance(context)!!.apply {
            notificationTitle = "Tracking"
            notificationSmallIcon = android.R.drawable.ic_dialog_info
        }
        val shown = Robolectric.buildService(HostService::class.java).create()
        val notification = shadowOf(shown.get()).lastForegroundNotification
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(android.R.drawable.ic_dialog_info, notification.smallIcon.resId)
        assertFalse(shadowOf(shown.get()).isForegroundStopped)
        shown.destroy()
    }
}
