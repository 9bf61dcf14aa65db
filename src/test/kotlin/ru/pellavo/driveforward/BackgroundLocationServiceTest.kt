/*
 * Drives BackgroundLocationService under Robolectric against a local ConvoyServer and checks what
 * reaches the server and what diagnostics reports. The tests start the service through its public
 * start call, then build it from the intent Robolectric recorded. Fixes are pushed through the
 * shadow LocationManager. Timed work is triggered by moving the main-looper clock with idleFor,
 * while real sleeps let work on other threads finish. Every service controller built during a test
 * is destroyed afterwards, and the server is shut down.
 */
package ru.pellavo.driveforward

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import ru.pellavo.driveforward.stubs.ConvoyServer

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val looper = shadowOf(Looper.getMainLooper())
    private val server = ConvoyServer().start()
    /**
     * The current time is cut to whole seconds plus 250 ms, so 123456 becomes 123250; recordedAt
     * for t0 + 1000 therefore keeps a .250 fraction in Instant.toString.
     */
    private val t0 = System.currentTimeMillis() / 1000 * 1000 + 250
    /**
     * Every controller built here is kept, so shutdown destroys them even when a test fails
     * midway.
     */
    private val services = mutableListOf<ServiceController<BackgroundLocationService>>()

    @Before
    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @After
    fun shutdown() {
        services.forEach { it.destroy() }
        server.shutdown()
    }

    /**
     * Sends the public start call with s1/p1/t1 by default, then builds the service from the start
     * intent that Robolectric recorded.
     */
    private fun startService(
        ws: String = server.wsUrl(),
        http: String = "",
        mode: String = "precise",
        sessionId: String = "s1",
    ): ServiceController<BackgroundLocationService> {
        BackgroundLocationService.start(app, sessionId, "p1", "t1", http, ws, mode)
        return runService(shadowOf(app).nextStartedService)
    }

    /**
     * Runs create and a single startCommand; aRestartTakesTheSavedArguments passes a null intent
     * to restart from the saved arguments.
     */
    private fun runService(intent: Intent?) =
        Robolectric.buildService(BackgroundLocationService::class.java, intent).create().startCommand(0, 1).also { services.add(it) }

    // Waits for the ping that the socket sends on open, and for the rest of onOpen to pass.
    private fun startConnected(mode: String = "precise", http: String = "") = startService(http = http, mode = mode).also {
        await { arrived("participant:ping", "websocket").isNotEmpty() }
        Thread.sleep(300)
    }

    private fun fix(seconds: Int, lat: Double, lon: Double, accuracy: Float = 5f, speed: Float? = null) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            // Wall time is t0 plus the given seconds and elapsed realtime is exactly those
            // seconds, so fixes 1 and 3 are 2 s apart on both clocks.
            time = t0 + seconds * 1000L
            elapsedRealtimeNanos = seconds * 1_000_000_000L
        }
        shadowOf(locations).simulateLocation(location)
        // Runs the location callback queued on the main looper before the caller asserts.
        looper.idle()
    }

    /**
     * Keeps only arrivals for session s1 and participant p1, the ids that startService sends by
     * default.
     */
    private fun arrived(type: String, transport: String, to: ConvoyServer = server) =
        to.of("s1", "p1").filter { it.type == type && it.transport == transport }

    private fun status(key: String) = BackgroundLocationService.diagnostics(app)[key]

    /**
     * Polls for up to 5 s of real time, idling the main looper every 20 ms; on timeout the message
     * lists every arrival and the diagnostics map.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out: ${server.arrived} ${BackgroundLocationService.diagnostics(app)}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            looper.idle()
        }
    }

    /**
     * Binds an ephemeral port and closes it at once, which leaves a port that usually has no
     * listener, so a socket to it fails.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun startRunsInTheForegroundAndPingsOverTheWebSocket() {
        val service = startConnected().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(shadowOf(notification).contentText.startsWith("Фоновая поездка: "))
        // The wake lock taken here is checked for release in
        // stopForgetsTheTripAndReleasesEverything.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        assertEquals("realtime", status("lastTransport"))
    }

    @Test
    fun eachFixGoesOutOverTheWebSocketWithAnHttpShadowAndIsResent() {
        startConnected()
        fix(1, 55.75, 37.61)
        // One fix gives two arrivals: a websocket update and an HTTP copy.
        await { arrived("location:update", "http").size == 1 && arrived("location:update", "websocket").size == 1 }
        val sent = arrived("location:update", "websocket").single()
        assertEquals(55.75, sent.lat!!, 1e-9)
        assertEquals(37.61, sent.lon!!, 1e-9)
        assertEquals(Instant.ofEpochMilli(t0 + 1000).toString(), sent.recordedAt)
        // Ten seconds of looper time with no new fix make the service send the same fix again over
        // the socket.
        looper.idleFor(Duration.ofSeconds(10))
        await { arrived("location:update", "websocket").size == 2 }
    }

    @Test
    fun whileTheSocketIsDownFixesAndPingsGoOverHttp() {
        // The HTTP base ends in a slash, and ConvoyServer matches paths exactly, so a doubled
        // slash would get 404.
        startService(ws = "ws://127.0.0.1:${closedPort()}", http = server.httpUrl() + "/")
        await { status("lastTransport") == "http_fallback" }
        fix(1, 55.75, 37.61)
        await { arrived("location:update", "http").isNotEmpty() }
        // Fifteen looper seconds are enough for the periodic ping to go out over HTTP in place of
        // the socket.
        looper.idleFor(Duration.ofSeconds(15))
        await { arrived("participant:ping", "http").isNotEmpty() }
        assertEquals("http_fallback", status("lastTransport"))
    }

    @Test
    fun aServerErrorReportsOfflineWithItsCode() {
        // The socket works, but ConvoyServer answers this HTTP base with 404, and the service then
        // reports offline even with the socket open.
        startConnected(http = server.httpUrl() + "/missing")
        fix(1, 55.75, 37.61)
        await { status("lastError") == "HTTP 404" }
        assertEquals("offline", status("lastTransport"))
    }

    @Test
    fun aFailedSocketIsTriedAgainAfterOneAndAHalfSeconds() {
        val port = closedPort()
        startService(ws = "ws://127.0.0.1:$port")
        await { status("lastTransport") == "http_fallback" }
        // Real time lets the failed attempt settle before the late server binds the same port.
        Thread.sleep(300)
        val late = ConvoyServer().start(port)
        try {
            // At 1400 ms nothing may have arrived, and the real sleep gives an early connect time
            // to show up; the next 100 ms reaches 1500 ms, when the retry connects.
            looper.idleFor(Duration.ofMillis(1400))
            Thread.sleep(200)
            assertTrue(late.arrived.isEmpty())
            looper.idleFor(Duration.ofMillis(100))
            await { arrived("participant:ping", "websocket", late).isNotEmpty() }
        } finally {
            late.shutdown()
        }
    }

    @Test
    fun theFixFilterDropsBadFixesAndSaysWhy() {
        // The fixes below trace the balanced filter. Fix 2 has latitude 91, beyond ±90. Fix 3
        // reports 700 m accuracy. Fix 4 reports 80 m/s, and 80 × 3.6 = 288. Fix 5 is 0.1° of
        // latitude, about 11 km, from fix 1 within 4 s.
        startConnected(mode = "balanced")
        fix(1, 55.0, 37.0, accuracy = 10f)
        await { status("lastTransport") == "http_fallback" }
        fix(2, 91.0, 37.0)
        assertEquals("GPS вернул некорректные координаты", status("lastError"))
        fix(3, 55.001, 37.0, accuracy = 700f)
        assertEquals("GPS точность низкая: 700", status("lastError"))
        fix(4, 55.002, 37.0, speed = 80f)
        assertEquals("GPS скачок скорости: 288", status("lastError"))
        fix(5, 55.1, 37.0, accuracy = 150f)
        assertTrue((status("lastError") as String).startsWith("GPS скачок: "))
        // Fix 6 is about 4.4 m from fix 1; it clears lastError but is not sent, while fix 8, about
        // 56 m away, is sent.
        fix(6, 55.00004, 37.0, accuracy = 30f)
        assertEquals("", status("lastError"))
        fix(8, 55.0005, 37.0, accuracy = 10f)
        await { arrived("location:update", "websocket").size == 2 }
        assertEquals(listOf(55.0, 55.0005), arrived("location:update", "websocket").map { it.lat })
    }

    @Test
    fun theSpeedIsSmoothedFromTheFixesAndZeroWhenStandingStill() {
        startConnected()
        fix(1, 55.0, 37.0)
        // Fix 3 is 0.00018° of latitude, about 20 m, 2 s after fix 1, so about 10 m/s raw; the
        // second update is expected at 0.34 of that, 3.4.
        fix(3, 55.00018, 37.0)
        // Seven more fixes on the same spot, at 5 to 17 s, bring the total to nine updates; the
        // last update must report speed 0.
        for (seconds in 5..17 step 2) fix(seconds, 55.00018, 37.0)
        await { arrived("location:update", "websocket").size == 9 }
        val speeds = arrived("location:update", "websocket").map { it.speedMps!! }
        assertEquals(10.0 * 0.34, speeds[1], 0.05)
        assertEquals(0.0, speeds.last(), 0.0)
    }

    @Test
    fun theWatchdogComplainsWhenGpsIsSilent() {
        startConnected()
        // Ten looper seconds without any fix set the watchdog message.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("GPS давно не обновлялся", status("lastError"))
    }

    @Test
    fun startWithoutArgumentsOrPermissionIsRefused() {
        // An empty session id is refused, and the service stops itself.
        val bare = startService(sessionId = "").get()
        assertEquals("нет параметров фоновой службы", status("lastError"))
        assertTrue(shadowOf(bare).isStoppedBySelf)

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The socket target is a bound port that never accepts a connection; it stays open until
        // both assertions are done.
        ServerSocket(0).use { silent ->
            val denied = startService(ws = "ws://127.0.0.1:${silent.localPort}").get()
            assertEquals("нет разрешения на геолокацию", status("lastError"))
            assertTrue(shadowOf(denied).isStoppedBySelf)
        }
    }

    @Test
    fun aRestartTakesTheSavedArguments() {
        // Before any start nothing is saved, so resuming starts no service.
        BackgroundLocationService.resumeIfConfigured(app)
        assertNull(shadowOf(app).nextStartedService)
        val first = startConnected()
        // A start with a null intent reconnects with the arguments saved by the first start, which
        // gives the second ping.
        runService(null)
        await { arrived("participant:ping", "websocket").size == 2 }

        // The app resumes the trip while its socket is open: the replaced socket must not reconnect.
        BackgroundLocationService.resumeIfConfigured(app)
        // The resume intent goes to the first service instance as its second start command, which
        // opens a new socket and sends the third ping.
        first.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await { arrived("participant:ping", "websocket").size == 3 }
        Thread.sleep(300)
        // Two looper seconds pass the 1.5 s retry delay, so a reconnect from the replaced socket
        // would have added a fourth ping by now.
        looper.idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        assertEquals(3, arrived("participant:ping", "websocket").size)
    }

    @Test
    fun stopForgetsTheTripAndReleasesEverything() {
        val controller = startConnected()
        // stop only records a stop request under Robolectric; destroying the controller is what
        // runs onDestroy.
        BackgroundLocationService.stop(app)
        assertEquals(BackgroundLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        // The socket closes with a close frame, which ConvoyServer records as a close arrival.
        await { arrived("close", "websocket").isNotEmpty() }
        Thread.sleep(300)
        assertEquals("offline", status("lastTransport"))
        // The trip was forgotten, so resuming starts nothing.
        BackgroundLocationService.resumeIfConfigured(app)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun diagnosticsReportTheLastFix() {
        startConnected()
        fix(1, 55.75, 37.61, accuracy = 12f)
        val diagnostics = BackgroundLocationService.diagnostics(app)
        assertEquals(true, diagnostics["isRunning"])
        assertEquals(true, diagnostics["hasFineLocationPermission"])
        // Only fine location was granted, so the background permission reads false.
        assertEquals(false, diagnostics["hasBackgroundLocationPermission"])
        assertEquals(12f, diagnostics["lastLocationAccuracyM"])
        assertTrue(diagnostics["lastLocationAt"] != null)
    }

    @Test
    fun theNotificationOpensMainActivityWhichResumesTheSavedTrip() {
        val notification = shadowOf(startService().get()).lastForegroundNotification
        // Tapping the notification opens MainActivity, and creating that activity starts the
        // service again with the saved session id and token.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val resumed = shadowOf(app).nextStartedService
        assertEquals("s1", resumed.getStringExtra("sessionId"))
        assertEquals("t1", resumed.getStringExtra("participantToken"))
    }
}
