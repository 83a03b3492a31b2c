/*
 * Checks SolbeDex.Builder: every setter's value lands in SolbedexSettingsManager, setTags
 * afterwards updates the stored tags, only the first build in a process persists, and an
 * out-of-range silence hour falls back. Each test starts from resetSdkState so an earlier build
 * cannot leak in.
 */
package com.solbedex

import com.solbedex.callbacks.SolbedexServiceCallback
import com.solbedex.classes.SolbedexError
import com.solbedex.core.data.managers.SolbedexSettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val callback = object : SolbedexServiceCallback {
        override fun onStarted() {}
        override fun onStopped() {}
        override fun onError(error: SolbedexError?) {}
    }

    @Before
    fun setUp() = resetSdkState()

    @Test
    fun builderPersistsEverySettingAndSetTagsReplacesThem() {
        // Set before the builder runs, the instance id must still reach the settings that build
        // creates.
        SolbeDex.updateInstanceId("pending-instance")
        SolbeDex.Builder(context, "app-key", callback)
            .setUUID("device-uuid")
            .setDevMode(true)
            .setOfflineMode(true)
            .setTags(mapOf("plan" to "gold"))
            .setSilenceWindow(22, 6)
            .build()

        val settings = SolbedexSettingsManager.getInstance(context)!!
        assertEquals("app-key", settings.appKey)
        assertEquals("device-uuid", settings.UUID)
        assertTrue(settings.devMode)
        assertTrue(settings.offlineMode)
        assertEquals(mapOf("plan" to "gold"), settings.tags)
        assertEquals(22, settings.silenceStart)
        assertEquals(6, settings.silenceStop)
        assertSame(callback, settings.serviceCallback)
        assertEquals("pending-instance", settings.instanceId)

        // Called after build, setTags must reach the same settings object fetched above, so the
        // held reference sees the new map.
        SolbeDex.setTags(mapOf("plan" to "silver", "region" to "eu"))
        assertEquals(mapOf("plan" to "silver", "region" to "eu"), settings.tags)
    }

    @Test
    fun onlyTheFirstBuildPersistsAndOutOfRangeSilenceFallsBack() {
        SolbeDex.Builder(context, "first-key", null).setSilenceWindow(25, 6).build()
        // The second build is ignored entirely, so neither its key nor its valid 1 to 2 window
        // reaches settings.
        SolbeDex.Builder(context, "second-key", null).setSilenceWindow(1, 2).build()

        val settings = SolbedexSettingsManager.getInstance(context)!!
        assertEquals("first-key", settings.appKey)
        // Hour 25 is out of range and reads back as 23, while the valid stop hour 6 is kept.
        assertEquals(23, settings.silenceStart)
        assertEquals(6, settings.silenceStop)
    }
}
