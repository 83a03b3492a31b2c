/*
 * Runs the SDK's network requests against a test server that each test starts. The server's base
 * URL becomes both the regular and the LTP URL of NetworkModule before SolbeDex.setupSDK is
 * called. The call helper turns a callback-style request into a return value: whatever reached
 * success, or "error" from the error callback, once waitFor sees either. install builds on call to
 * get fresh install ids, which the other tests pass to the fence, observation and instance-id
 * requests.
 */
package com.solbedex

import com.solbedex.core.di.NetworkModule
import com.solbedex.core.domain.model.service_classes.GPSData
import com.solbedex.core.domain.model.service_classes.GetInstallIDResponse
import com.solbedex.core.domain.model.service_classes.LocationResponse
import com.solbedex.core.domain.model.service_classes.ObservationResponse
import com.solbedex.core.presentation.managers.ExceptionManager
import fenceservice.FenceServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = FenceServiceStub(0)

    @Before
    fun setUp() {
        resetSdkState()
        server.start()
        NetworkModule.baseUrl = server.baseUrl()
        NetworkModule.ltpBaseUrl = server.baseUrl()
        SolbeDex.setupSDK(context)
    }

    @After
    fun tearDown() = server.stop()

    /** Runs one callback-style request and hands back what reached success, or "error". */
    private fun <T> call(request: (success: (T?) -> Unit, error: () -> Unit) -> Unit): Any? {
        // Unit means no answer yet, because success may deliver null, so null cannot serve as that
        // marker; a failure is stored as the string "error".
        var result: Any? = Unit
        request({ result = it }, { result = "error" })
        waitFor { result != Unit }
        return result
    }

    /**
     * If the error callback runs, call returns "error" and the cast throws ClassCastException, so
     * a failed install fails the test right here.
     */
    private fun install(): Long = (call<Any> { ok, err ->
        SolbeDex.servicesNetworkRequests!!.getInstallId("app-key", "instance", 1024, ok, err)
    } as GetInstallIDResponse).id

    @Test
    fun installAndInstanceIdUpdate() {
        val first = install()
        val second = install()
        assertNotEquals(first, second)

        val net = SolbeDex.servicesNetworkRequests!!
        assertNotNull(call<Any> { ok, err -> net.updateInstantId(first, "fcm-7", 1024, ok, err) })
        assertEquals("fcm-7", server.instanceIdOf(first))
        assertEquals("error", call<Any> { ok, err -> net.updateInstantId(999, "fcm-8", 1024, ok, err) })
    }

    @Test
    fun fencesWithinRadiusAndObservationEvents() {
        val id = install()
        val net = SolbeDex.servicesNetworkRequests!!
        // The success value arrives untyped and is cast to an array; within 50 m of this point
        // only the fence named west-square may come back.
        @Suppress("UNCHECKED_CAST")
        val near = call<Any> { ok, err -> net.getLocations(id, 52.2295, 21.0115, 50f, ok, err) }
                as Array<LocationResponse>
        assertEquals(listOf("west-square"), near.map { it.name })

        fun observe(lat: Double, lon: Double) =
            (call<Any> { ok, err -> net.sendObservation(GPSData(lat, lon, 5f), arrayOf(), mapOf(), id, ok, err) }
                    as ObservationResponse).events
                .map { it.eventType to it.locationID }
        assertEquals(listOf("entry" to 1L), observe(52.2295, 21.0115))
        // A point 0.0095 degrees of latitude further south, about 1 km, must give the exit from
        // location 1 that follows the entry above, so these two calls keep their order.
        assertEquals(listOf("exit" to 1L), observe(52.2200, 21.0115))
    }

    @Test
    fun errorReportReachesTheServer() {
        ExceptionManager.sendException(context, SolbeDex.useCases!!.networkUseCases, IllegalStateException("boom"),
            mapOf("where" to "test"))
        waitFor { server.errorReportCount() == 1 }
    }

    @Test
    fun ltpLoginThenFenceListAndWrongTokenRefused() = runBlocking {
        val logged = StringBuilder()
        // Captures every message published to the java.util.logging logger named
        // okhttp3.OkHttpClient, for the checks at the end.
        java.util.logging.Logger.getLogger("okhttp3.OkHttpClient").addHandler(object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged.appendLine(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val ltp = SolbeDex.useCases!!.ltpapiUseCases
        val token = ltp.ltpServerAuth().headers()["Authorization"]
        assertNotNull(token)
        val fences = ltp.ltpGetFences(token!!)
        assertTrue(fences.body()!!.has("test_project"))
        // A token the server never issued must be refused with HTTP 401.
        assertEquals(401, ltp.ltpGetFences("Bearer forged").code())
        // The calls are logged, but neither the password nor the token is.
        assertTrue(logged.contains("api/auth/login"))
        assertFalse(logged.contains(Config.LTP_PASSWORD) || logged.contains(token))
    }
}
