// The start: runs the app in its host, Robolectric, against the convoy server stand-in, feeding a
// trip's fixes from a file (-Dfixes, one fix a line: seconds from start, lat, lon, accuracy m,
// speed m/s, bearing deg). Run only when asked: mvn -B -q test -Dtest=TripRun -Dfixes=stubs/trip.csv
package ru.pellavo.driveforward.stubs

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.pellavo.driveforward.BackgroundLocationService

/**
 * Starts the service against a local ConvoyServer, then replays each fix: it advances the main
 * looper's clock to the fix's offset and simulates a GPS location. Around each fix it idles the
 * looper and sleeps 300 ms of real time, so network threads can deliver. At the end it prints
 * every arrival and the diagnostics, both before and after stopping the service.
 */
@RunWith(RobolectricTestRunner::class)
class TripRun {
    private fun arg(name: String, default: String): String = System.getProperty(name) ?: default

    @Test
    fun run() {
        val server = ConvoyServer().start(arg("port", "0").toInt())
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BackgroundLocationService.start(
            app,
            arg("sessionId", "trip-1"),
            arg("participantId", "driver-1"),
            arg("participantToken", "token-1"),
            arg("httpBaseUrl", server.httpUrl()),
            arg("wsBaseUrl", server.wsUrl()),
            arg("locationAccuracyMode", "stable"),
        )
        val service = Robolectric.buildService(BackgroundLocationService::class.java, shadowOf(app).nextStartedService)
            .create()
            .startCommand(0, 1)
        val startedAt = System.currentTimeMillis()
        var clockMs = 0L
        Thread.sleep(300)
        for (line in File(arg("fixes", "stubs/trip.csv")).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val value = line.split(",").map { it.trim().toDouble() }
            val atMs = (value[0] * 1000).toLong()
            looper.idleFor(Duration.ofMillis((atMs - clockMs).coerceAtLeast(0)))
            clockMs = maxOf(clockMs, atMs)
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = value[1]
                longitude = value[2]
                accuracy = value[3].toFloat()
                speed = value[4].toFloat()
                bearing = value[5].toFloat()
                time = startedAt + atMs
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            looper.idle()
            Thread.sleep(300)
            looper.idle()
        }
        for (arrival in server.arrived) {
            println("${arrival.transport} ${arrival.type} ${arrival.participantId} ${arrival.lat} ${arrival.lon} ${arrival.recordedAt} ${arrival.speedMps}")
        }
        println("diagnostics: ${BackgroundLocationService.diagnostics(app)}")
        BackgroundLocationService.stop(app)
        service.destroy()
        println("after stop: ${BackgroundLocationService.diagnostics(app)}")
        server.shutdown()
    }
}
