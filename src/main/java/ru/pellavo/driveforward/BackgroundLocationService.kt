/*
 * Runs a foreground service that streams the device's GPS fixes to a server over a WebSocket and
 * falls back to HTTP POSTs whenever the socket is not connected. onStartCommand takes the session,
 * participant, token and server URLs from the intent or from saved preferences, then starts a wake
 * lock, fused location updates, four repeating main-looper runnables and an HTTP fallback loop.
 * These all share the lastLocation and websocketConnected fields. Each fix must pass
 * isUsableLocation, and filteredSpeedMps derives a smoothed speed from a short history before the
 * fix is sent. Status, errors and the time of the last fix are written to shared preferences,
 * where the companion's diagnostics reads them without binding to the service.
 */
package ru.pellavo.driveforward

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class BackgroundLocationService : Service() {
    /**
     * Main-looper handler for every runnable, including the pending reconnect lambdas. onDestroy
     * can therefore cancel all of them with one removeCallbacksAndMessages(null) call. The
     * location callbacks also run on this looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One client carries the WebSocket and every HTTP call. pingInterval makes OkHttp send
     * protocol-level ping frames on the same 15 s period as the app-level ping heartbeat.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(CONNECTION_PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Connection arguments are set in onStartCommand. An empty value means "not configured": it
     * triggers a restore from preferences, and connectWebSocket refuses to connect while any
     * credential is blank.
     */
    private var sessionId: String = ""
    private var participantId: String = ""
    private var participantToken: String = ""
    private var httpBaseUrl: String = ""
    private var wsBaseUrl: String = ""
    /**
     * Always holds stable, balanced or precise, because every assignment passes through
     * normalizeLocationAccuracyMode. It selects the request timing, the accuracy limits and the
     * drift filter.
     */
    private var locationAccuracyMode: String = LOCATION_MODE_STABLE
    private var webSocket: WebSocket? = null
    /**
     * Incremented for each new socket. Each listener captures the value it was created with, so
     * callbacks from a replaced socket see a mismatch and do nothing. It is volatile because
     * OkHttp delivers listener callbacks on its own threads.
     */
    @Volatile private var webSocketGeneration = 0
    /**
     * Counts reconnects scheduled since the last successful onOpen and sets the length of the
     * linear backoff delay.
     */
    private var reconnectAttempts = 0
    /**
     * Set only in onDestroy and cleared in onStartCommand. Every loop checks it first and returns
     * without rescheduling, which ends the loop.
     */
    private var stopping = false
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Text shown in the notification after "Фоновая поездка:". Many paths change it, but it only
     * becomes visible on the next updateNotification call.
     */
    private var connectionLabel: String = "запуск фоновой навигации"
    /**
     * Holds the most recent fix that passed isUsableLocation. The heartbeats resend it, and the
     * jump and drift checks compare against it.
     */
    private var lastLocation: Location? = null
    /**
     * Wall-clock time of the last HTTP location POST that succeeded. It is reset to 0 on each
     * start, so the first fix of a run is also posted over HTTP.
     */
    private var lastHttpLocationSentAt: Long = 0L
    /**
     * True only from onOpen until a close, a failure or a refused send. When it is false, sends go
     * over HTTP.
     */
    private var websocketConnected: Boolean = false
    /**
     * Prevents a second HTTP fallback loop from starting when onStartCommand runs again. onDestroy
     * clears it.
     */
    private var httpFallbackRunning: Boolean = false
    /**
     * Recent speed samples, at most 6 points spanning no more than 15 s. They are touched only
     * inside the synchronized speed methods.
     */
    private val speedHistory = ArrayDeque<SpeedPoint>()
    /**
     * Output of the speed smoother. It is null until the first value is computed and after
     * resetSpeedFilter.
     */
    private var smoothedSpeedMps: Double? = null
    /**
     * Checks every 10 s whether GPS has gone quiet. If there is no fix, or the last one is over 18
     * s old, it marks the status and re-requests location updates. For example, a last fix at t=0
     * checked at t=20 s gives 20000 > 18000, so updates are restarted. It reschedules itself
     * either way.
     */
    private val locationWatchdog = object : Runnable {
        override fun run() {
            if (stopping) return
            val lastLocationTime = lastLocation?.time ?: 0L
            if (lastLocationTime <= 0L || System.currentTimeMillis() - lastLocationTime > LOCATION_STALE_MS) {
                connectionLabel = "GPS ищет сигнал"
                persistServiceStatus(error = "GPS давно не обновлялся")
                updateNotification()
                startLocationUpdates()
            }
            handler.postDelayed(this, LOCATION_WATCHDOG_INTERVAL_MS)
        }
    }
    /**
     * Every 10 s it resends the last accepted fix, even when no new fix has arrived. The location
     * request's minimum-distance filter holds back fixes while the device barely moves, so this
     * keeps a position going out.
     */
    private val locationSendHeartbeat = object : Runnable {
        override fun run() {
            if (stopping) return
            lastLocation?.let { location ->
                if (!sendLocation(location) || shouldSendHttpLocationShadow()) {
                    sendLocationOverHttp(location)
                }
            }
            handler.postDelayed(this, LOCATION_SEND_HEARTBEAT_INTERVAL_MS)
        }
    }
    /**
     * Every 15 s it sends an app-level ping over the socket, or over HTTP when the socket is not
     * connected or refuses the message.
     */
    private val connectionPingHeartbeat = object : Runnable {
        override fun run() {
            if (stopping) return
            if (!sendPing()) {
                sendPingOverHttp()
            }
            handler.postDelayed(this, CONNECTION_PING_INTERVAL_MS)
        }
    }
    /**
     * Every 30 min it releases and reacquires the wake lock. The lock is taken with a 12-hour
     * timeout, so each refresh restarts that timeout long before it runs out.
     */
    private val wakeLockHeartbeat = object : Runnable {
        override fun run() {
            if (stopping) return
            refreshWakeLock()
            handler.postDelayed(this, WAKE_LOCK_REFRESH_INTERVAL_MS)
        }
    }
    /**
     * The channel must exist before startForeground posts its notification. The running flag is
     * persisted as soon as the service is created.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        persistServiceStatus(isRunning = true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system recreates a sticky service. orEmpty turns missing
        // extras into empty strings, which sends the code to the preference restore below.
        sessionId = intent?.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        participantId = intent?.getStringExtra(EXTRA_PARTICIPANT_ID).orEmpty()
        participantToken = intent?.getStringExtra(EXTRA_PARTICIPANT_TOKEN).orEmpty()
        httpBaseUrl = intent?.getStringExtra(EXTRA_HTTP_BASE_URL).orEmpty()
        wsBaseUrl = intent?.getStringExtra(EXTRA_WS_BASE_URL).orEmpty()
        locationAccuracyMode = normalizeLocationAccuracyMode(
            intent?.getStringExtra(EXTRA_LOCATION_ACCURACY_MODE)
        )

        // If any required argument is missing, every field, including the HTTP URL and the mode,
        // is replaced with the saved values. The intent's values are not merged with them.
        if (sessionId.isBlank() || participantId.isBlank() || participantToken.isBlank() || wsBaseUrl.isBlank()) {
            restoreStartArgs()
        }

        if (httpBaseUrl.isBlank() && wsBaseUrl.isNotBlank()) {
            httpBaseUrl = httpBaseUrlFromWs(wsBaseUrl)
        }

        // Still incomplete after the restore: the status is marked offline and the service stops.
        // START_NOT_STICKY keeps the system from recreating it with the same missing arguments.
        if (sessionId.isBlank() || participantId.isBlank() || participantToken.isBlank() || wsBaseUrl.isBlank() || httpBaseUrl.isBlank()) {
            persistServiceStatus(isRunning = false, transport = "offline", error = "нет параметров фоновой службы")
            stopSelf()
            return START_NOT_STICKY
        }

        // Saved so that a sticky restart with a null intent can rebuild the same session.
        persistStartArgs()
        // Clearing stopping re-enables the loops. Each start* helper removes its runnable before
        // posting it, so a repeated onStartCommand never runs two copies of a loop. The HTTP loop
        // uses httpFallbackRunning for the same purpose.
        stopping = false
        lastHttpLocationSentAt = 0L
        resetSpeedFilter()
        connectionLabel = "подключение к колонне"
        // Promotes the service to the foreground before the wake lock, location and network work
        // begins.
        startForeground(NOTIFICATION_ID, buildNotification())
        acquireWakeLock()
        startWakeLockHeartbeat()
        startLocationUpdates()
        startLocationWatchdog()
        startLocationSendHeartbeat()
        startConnectionPingHeartbeat()
        connectWebSocket()
        startHttpFallbackLoop()
        // START_STICKY lets the system recreate the service with a null intent, and the preference
        // restore above handles that case.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * stopping is set first, so the onClosed callback that the close below triggers returns early
     * and schedules no reconnect. Clearing the handler also drops any reconnect already queued.
     */
    override fun onDestroy() {
        stopping = true
        websocketConnected = false
        httpFallbackRunning = false
        handler.removeCallbacksAndMessages(null)
        locationCallback?.let { callback ->
            fusedLocationClient?.removeLocationUpdates(callback)
        }
        locationCallback = null
        webSocket?.close(1000, "background service stopped")
        webSocket = null
        resetSpeedFilter()
        releaseWakeLock()
        persistServiceStatus(isRunning = false, transport = "offline")
        super.onDestroy()
    }

    /**
     * Called on start and again by the watchdog. It needs fine or coarse permission; with neither,
     * it records the reason and stops the service.
     */
    private fun startLocationUpdates() {
        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            connectionLabel = "нет разрешения на геолокацию"
            persistServiceStatus(transport = "offline", error = "нет разрешения на геолокацию")
            updateNotification()
            stopSelf()
            return
        }

        // The fused client is created once and reused on later restarts.
        val client = fusedLocationClient ?: LocationServices.getFusedLocationProviderClient(this).also {
            fusedLocationClient = it
        }

        // Removes the previous callback first, so a watchdog restart does not leave two callbacks
        // that each deliver every fix.
        locationCallback?.let { callback ->
            client.removeLocationUpdates(callback)
        }

        // Parameters follow the mode. In stable mode, for example, fixes come every 2000 ms, only
        // after 8 m of movement, and may be batched for up to 4000 ms. Only precise mode waits for
        // an accurate first fix.
        val request = LocationRequest.Builder(locationPriority(), locationMinTimeMs())
            .setMinUpdateDistanceMeters(locationMinDistanceM())
            .setWaitForAccurateLocation(locationAccuracyMode == LOCATION_MODE_PRECISE)
            .setMaxUpdateDelayMillis(locationMaxUpdateDelayMs())
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (location in result.locations) {
                    handleLocation(location)
                }
            }

            // Loss of availability is reported only before any fix has been accepted, so a brief
            // outage mid-trip leaves the status alone.
            override fun onLocationAvailability(availability: LocationAvailability) {
                if (!availability.isLocationAvailable && lastLocation == null) {
                    connectionLabel = "GPS ищет сигнал"
                    persistServiceStatus(error = "GPS временно недоступен")
                    updateNotification()
                }
            }
        }

        locationCallback = callback
        try {
            // Delivering on the main looper puts handleLocation on the same thread as the
            // heartbeats that read lastLocation.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            // Seeds the service with the platform's cached fix, but only if it is at most 2
            // minutes old.
            client.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null && isRecentLastKnownLocation(location)) {
                        handleLocation(location)
                    }
                }
                .addOnFailureListener { error ->
                    persistServiceStatus(error = error.message ?: "не удалось получить последнюю геопозицию")
                }
        } catch (error: SecurityException) {
            persistServiceStatus(transport = "offline", error = error.message ?: "нет разрешения GPS")
        } catch (error: IllegalArgumentException) {
            persistServiceStatus(transport = "offline", error = error.message ?: "")
        }
    }

    private fun startLocationWatchdog() {
        handler.removeCallbacks(locationWatchdog)
        handler.postDelayed(locationWatchdog, LOCATION_WATCHDOG_INTERVAL_MS)
    }

    private fun startLocationSendHeartbeat() {
        handler.removeCallbacks(locationSendHeartbeat)
        handler.postDelayed(locationSendHeartbeat, LOCATION_SEND_HEARTBEAT_INTERVAL_MS)
    }

    private fun startConnectionPingHeartbeat() {
        handler.removeCallbacks(connectionPingHeartbeat)
        handler.postDelayed(connectionPingHeartbeat, CONNECTION_PING_INTERVAL_MS)
    }

    private fun startWakeLockHeartbeat() {
        handler.removeCallbacks(wakeLockHeartbeat)
        handler.postDelayed(wakeLockHeartbeat, WAKE_LOCK_REFRESH_INTERVAL_MS)
    }

    /**
     * Drops rejected fixes before they can replace lastLocation. Accepted fixes are persisted and
     * sent at once, without waiting for the heartbeat.
     */
    private fun handleLocation(location: Location) {
        if (!isUsableLocation(location)) return
        lastLocation = location
        persistLastLocationStatus(location)
        connectionLabel = "GPS активен"
        if (!sendLocation(location) || shouldSendHttpLocationShadow()) {
            sendLocationOverHttp(location)
        }
    }

    /**
     * Rejects fixes in this order: coordinates out of range; accuracy worse than the mode's loose
     * limit (stable 900 m, balanced 650 m, precise 500 m); reported speed above 75 m/s (270 km/h).
     * Drift and jump checks against the previous fix come last. The first fix is checked only
     * against the fixed limits.
     */
    private fun isUsableLocation(location: Location): Boolean {
        if (location.latitude !in -90.0..90.0 || location.longitude !in -180.0..180.0) {
            persistServiceStatus(error = "GPS вернул некорректные координаты")
            return false
        }
        if (location.hasAccuracy() && location.accuracy > maxAcceptedGpsAccuracyM()) {
            persistServiceStatus(error = "GPS точность низкая: ${location.accuracy.toInt()}")
            return false
        }
        if (location.hasSpeed() && location.speed > MAX_REASONABLE_VEHICLE_SPEED_MPS) {
            persistServiceStatus(error = "GPS скачок скорости: ${(location.speed * 3.6f).toInt()}")
            return false
        }

        val previous = lastLocation ?: return true
        val deltaMs = abs(location.time - previous.time)
        // Fixes less than 800 ms apart skip the drift and jump checks, because dividing a small
        // distance by a tiny interval would inflate the implied speed. abs also tolerates fixes
        // that arrive out of time order.
        if (deltaMs < 800L) return true
        val distanceMeters = previous.distanceTo(location).toDouble()
        // Slow drift is discarded and lastLocation is not updated, so the earlier fix stays the
        // anchor that later fixes are measured from. The error is cleared, because drift is not
        // treated as a fault.
        if (isStationaryGpsDrift(location, previous, distanceMeters)) {
            persistServiceStatus(error = "")
            return false
        }
        // Example: 300 m covered in 2 s gives 150 m/s, which exceeds 75 m/s. The fix is rejected
        // only if either fix's accuracy is missing or worse than the strict limit (140 m in stable
        // mode).
        val impliedSpeed = distanceMeters / (deltaMs.toDouble() / 1000.0)
        // A jump is only rejected when at least one of the two fixes is imprecise.
        val currentInaccurate = !location.hasAccuracy() || location.accuracy > strictGpsAccuracyM()
        val previousInaccurate = !previous.hasAccuracy() || previous.accuracy > strictGpsAccuracyM()
        if (impliedSpeed > MAX_REASONABLE_VEHICLE_SPEED_MPS && (currentInaccurate || previousInaccurate)) {
            persistServiceStatus(error = "GPS скачок: ${distanceMeters.toInt()}")
            return false
        }
        return true
    }

    /**
     * Treats a small move as GPS noise only outside precise mode. Both fixes must report at most
     * 1.2 m/s (a missing speed counts as 0), and the distance must fall within the mode's drift
     * threshold.
     */
    private fun isStationaryGpsDrift(
        location: Location,
        previous: Location,
        distanceMeters: Double,
    ): Boolean {
        if (locationAccuracyMode == LOCATION_MODE_PRECISE) return false
        val currentSpeed = if (location.hasSpeed()) location.speed else 0f
        val previousSpeed = if (previous.hasSpeed()) previous.speed else 0f
        if (currentSpeed > 1.2f || previousSpeed > 1.2f) return false

        val acceptedDrift = stationaryDriftThresholdM(
            currentAccuracy = if (location.hasAccuracy()) location.accuracy else 0f,
            previousAccuracy = if (previous.hasAccuracy()) previous.accuracy else 0f,
        )
        return distanceMeters <= acceptedDrift
    }

    /**
     * Takes the larger positive, finite accuracy of the two fixes, clamps it to the mode's range
     * and scales it. In stable mode, accuracies of 10 and 30 give 30 clamped to 18..60, times
     * 0.75, which is 22.5 m. In balanced mode, 30 times 0.35 gives 10.5 m. When neither fix has an
     * accuracy, the clamp's minimum applies, for example 13.5 m in stable mode.
     */
    private fun stationaryDriftThresholdM(currentAccuracy: Float, previousAccuracy: Float): Double {
        val accuracyBase = max(
            currentAccuracy.takeIf { it.isFinite() && it > 0f } ?: 0f,
            previousAccuracy.takeIf { it.isFinite() && it > 0f } ?: 0f,
        )
        return when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> accuracyBase.coerceIn(18f, 60f).toDouble() * 0.75
            LOCATION_MODE_BALANCED -> accuracyBase.coerceIn(8f, 30f).toDouble() * 0.35
            else -> 0.0
        }
    }

    /**
     * Loose limit: a fix reporting worse accuracy than this is dropped outright.
     */
    private fun maxAcceptedGpsAccuracyM(): Float =
        when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> 900f
            LOCATION_MODE_BALANCED -> 650f
            else -> MAX_ACCEPTED_GPS_ACCURACY_M
        }

    /**
     * Strict limit: a fix above it counts as imprecise in the jump check.
     */
    private fun strictGpsAccuracyM(): Float =
        when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> 140f
            LOCATION_MODE_BALANCED -> 100f
            else -> STRICT_GPS_ACCURACY_M
        }

    /**
     * Every mode requests high accuracy. The modes differ only in timing, distance and filtering.
     */
    private fun locationPriority(): Int = Priority.PRIORITY_HIGH_ACCURACY

    private fun locationMinTimeMs(): Long =
        when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> 2_000L
            LOCATION_MODE_BALANCED -> 1_000L
            else -> 700L
        }

    private fun locationMinDistanceM(): Float =
        when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> 8f
            LOCATION_MODE_BALANCED -> 3f
            else -> 0f
        }

    private fun locationMaxUpdateDelayMs(): Long =
        when (locationAccuracyMode) {
            LOCATION_MODE_STABLE -> 4_000L
            LOCATION_MODE_BALANCED -> 2_000L
            else -> 1_000L
        }

    /**
     * The cached fix must carry a positive timestamp no more than 120 s older than now.
     */
    private fun isRecentLastKnownLocation(location: Location): Boolean {
        val time = location.time
        return time > 0L && System.currentTimeMillis() - time <= MAX_LAST_KNOWN_LOCATION_AGE_MS
    }

    /**
     * Does nothing while the lock is held. Because the lock is not reference-counted, a single
     * release frees it however often it was acquired. The 12-hour timeout bounds the lock if it is
     * never released.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:DriveForwardLocation"
        ).apply {
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    /**
     * releaseWakeLock nulls the field, so acquireWakeLock always builds and acquires a new lock
     * here.
     */
    private fun refreshWakeLock() {
        releaseWakeLock()
        acquireWakeLock()
    }

    /**
     * Any RuntimeException from release is ignored. The field is cleared whatever happens.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: RuntimeException) {
        } finally {
            wakeLock = null
        }
    }

    /**
     * The WebSocket URL is built from the HTTP form of the base because OkHttp's HttpUrl parses
     * only http and https. The credentials and the app version are passed as query parameters on
     * the /realtime path. A malformed base stops the service.
     */
    private fun connectWebSocket() {
        if (stopping || sessionId.isBlank() || participantId.isBlank() || participantToken.isBlank()) return

        val url = try {
            "${httpBaseUrlFromWs(wsBaseUrl)}/realtime".toHttpUrl()
                .newBuilder()
                .addQueryParameter("sessionId", sessionId)
                .addQueryParameter("participantId", participantId)
                .addQueryParameter("participantToken", participantToken)
                .addQueryParameter("appVersion", appVersionLabel())
                .build()
        } catch (_: IllegalArgumentException) {
            connectionLabel = "ошибка адреса сервера"
            persistServiceStatus(transport = "offline", error = "ошибка адреса WebSocket")
            updateNotification()
            stopSelf()
            return
        }

        val request = Request.Builder().url(url).build()
        // The generation is bumped before the old socket is cancelled. The failure callback that
        // the cancel triggers on the old listener then sees a mismatch and schedules no extra
        // reconnect.
        val generation = ++webSocketGeneration
        webSocket?.cancel()
        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                // Runs on an OkHttp thread. It resets the backoff, announces itself with a ping,
                // and resends the last fix so the server gets a position as soon as the link is
                // up.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    reconnectAttempts = 0
                    websocketConnected = true
                    connectionLabel = "связь с колонной активна"
                    persistServiceStatus(transport = "realtime", error = "")
                    updateNotification()
                    if (!sendPing()) {
                        sendPingOverHttp()
                    }
                    lastLocation?.let(::sendLocation)
                }

                // Ignored during shutdown and for sockets that have already been replaced.
                // Otherwise it falls back to HTTP and schedules a reconnect.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (stopping || generation != webSocketGeneration) return
                    websocketConnected = false
                    connectionLabel = "связь закрыта, переподключение"
                    persistServiceStatus(transport = "http_fallback", error = "WebSocket закрыт: $code")
                    updateNotification()
                    scheduleReconnect()
                }

                // Pushes the last fix over HTTP at once, so no position is lost while the
                // reconnect delay runs. This callback does not check stopping itself;
                // scheduleReconnect does.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (generation != webSocketGeneration) return
                    websocketConnected = false
                    connectionLabel = "связь утеряна, переподключение"
                    persistServiceStatus(transport = "http_fallback", error = t.message ?: "ошибка WebSocket")
                    updateNotification()
                    lastLocation?.let(::sendLocationOverHttp)
                    scheduleReconnect()
                }
            },
        )
    }

    /**
     * Linear backoff: 1.5 s, 3 s, 4.5 s and so on. From the 7th attempt it is capped at 10 s,
     * since 1500 × 7 = 10500 exceeds 10000. The label shows whole seconds, so a delay of 4500 ms
     * reads as 4.
     */
    private fun scheduleReconnect() {
        if (stopping) return
        reconnectAttempts += 1
        val delayMs = minOf(RECONNECT_BASE_MS * reconnectAttempts, RECONNECT_MAX_MS)
        connectionLabel = "переподключение через ${delayMs / 1000}"
        updateNotification()
        handler.postDelayed({ connectWebSocket() }, delayMs)
    }

    /**
     * Only attempted while the socket is marked connected. OkHttp's send returns false when it
     * will not enqueue the message; the socket is then treated as down, so later sends use HTTP
     * until onOpen sets the flag again.
     */
    private fun sendPing(): Boolean {
        if (!websocketConnected) return false
        val sent = webSocket?.send(
            JSONObject()
                .put("type", "participant:ping")
                .put("payload", backgroundTelemetryJson(lastError = ""))
                .toString(),
        ) == true
        if (sent) {
            persistServiceStatus(transport = "realtime", error = "")
        } else {
            websocketConnected = false
            persistServiceStatus(transport = "http_fallback", error = "WebSocket не принял ping")
        }
        return sent
    }

    /**
     * Sends a location:update message with lat, lon, an ISO-8601 UTC timestamp and the speed,
     * heading and accuracy extras. A refused send marks the socket down, and the callers then
     * retry over HTTP.
     */
    private fun sendLocation(location: Location): Boolean {
        val socket = webSocket ?: return false
        if (!websocketConnected) return false
        val payload = JSONObject()
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("recordedAt", locationRecordedAtIso(location))
        putLocationExtras(payload, location)
        val sent = socket.send(
            JSONObject()
                .put("type", "location:update")
                .put("payload", payload)
                .toString(),
        )
        if (sent) {
            persistServiceStatus(transport = "realtime", error = "")
        } else {
            websocketConnected = false
            persistServiceStatus(transport = "http_fallback", error = "WebSocket не принял GPS")
        }
        return sent
    }

    /**
     * Every 5 s, while the socket is not connected, it posts the last accepted fix over HTTP. The
     * first run comes 5 s after start, and the flag stops the loop from being started twice.
     */
    private fun startHttpFallbackLoop() {
        if (httpFallbackRunning) return
        httpFallbackRunning = true
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (stopping || !httpFallbackRunning) return
                if (!websocketConnected) {
                    lastLocation?.let(::sendLocationOverHttp)
                }
                handler.postDelayed(this, HTTP_FALLBACK_INTERVAL_MS)
            }
        }, HTTP_FALLBACK_INTERVAL_MS)
    }

    /**
     * Posts the fix asynchronously to {httpBaseUrl}/sessions/{sessionId}/location, with the
     * credentials in the JSON body. A trailing slash on the base URL is trimmed first.
     */
    private fun sendLocationOverHttp(location: Location) {
        if (httpBaseUrl.isBlank()) return

        val url = try {
            "${httpBaseUrl.trimEnd('/')}/sessions/$sessionId/location".toHttpUrl()
        } catch (_: IllegalArgumentException) {
            persistServiceStatus(transport = "offline", error = "ошибка адреса HTTP fallback")
            return
        }

        val locationPayload = JSONObject()
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("recordedAt", locationRecordedAtIso(location))
        putLocationExtras(locationPayload, location)

        val payload = JSONObject()
            .put("participantId", participantId)
            .put("participantToken", participantToken)
            .put("location", locationPayload)
            .put(
                "telemetry",
                backgroundTelemetryJson(if (websocketConnected) "" else "фон: WebSocket недоступен"),
            )

        val request = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .header("content-type", "application/json")
            .build()

        // The callbacks run on OkHttp threads. The response body is never read, so it is closed at
        // once to free the connection.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                persistServiceStatus(transport = "offline", error = e.message ?: "HTTP fallback недоступен")
                connectionLabel = "сервер недоступен, ждем связь"
                updateNotification()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.isSuccessful) {
                    // Only a successful post moves this timestamp, which restarts the 15 s shadow
                    // interval.
                    lastHttpLocationSentAt = System.currentTimeMillis()
                    persistServiceStatus(transport = "http_fallback", error = "")
                    connectionLabel = "резервная HTTP-синхронизация"
                } else {
                    persistServiceStatus(transport = "offline", error = "HTTP ${response.code}")
                    connectionLabel = "сервер ответил ошибкой ${response.code}"
                }
                updateNotification()
            }
        })
    }

    /**
     * True once 15 s have passed since the last successful HTTP post. Right after start the
     * timestamp is 0, so the first check always returns true.
     */
    private fun shouldSendHttpLocationShadow(): Boolean =
        System.currentTimeMillis() - lastHttpLocationSentAt >= HTTP_SHADOW_LOCATION_INTERVAL_MS

    /**
     * HTTP counterpart of the socket ping. It carries the credentials and telemetry, and its
     * result updates the status and the notification label.
     */
    private fun sendPingOverHttp() {
        if (httpBaseUrl.isBlank()) return

        val url = try {
            "${httpBaseUrl.trimEnd('/')}/sessions/$sessionId/ping".toHttpUrl()
        } catch (_: IllegalArgumentException) {
            persistServiceStatus(transport = "offline", error = "ошибка адреса HTTP ping")
            return
        }

        val payload = JSONObject()
            .put("participantId", participantId)
            .put("participantToken", participantToken)
            .put(
                "telemetry",
                backgroundTelemetryJson(if (websocketConnected) "" else "фон: WebSocket недоступен"),
            )

        val request = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .header("content-type", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                persistServiceStatus(transport = "offline", error = e.message ?: "HTTP ping недоступен")
                connectionLabel = "сервер недоступен, ждем связь"
                updateNotification()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.isSuccessful) {
                    persistServiceStatus(transport = "http_fallback", error = "")
                    connectionLabel = "резервная связь активна"
                } else {
                    persistServiceStatus(transport = "offline", error = "HTTP ping ${response.code}")
                    connectionLabel = "сервер ответил ошибкой ${response.code}"
                }
                updateNotification()
            }
        })
    }

    /**
     * speedMps is always included, as the filtered value. Heading and accuracy are added only when
     * the fix has them.
     */
    private fun putLocationExtras(payload: JSONObject, location: Location) {
        payload.put("speedMps", filteredSpeedMps(location))
        if (location.hasBearing()) payload.put("headingDeg", location.bearing.toDouble())
        if (location.hasAccuracy()) payload.put("accuracyM", location.accuracy.toDouble())
    }

    /**
     * Synchronized with resetSpeedFilter, because sends can call this from more than one thread,
     * and both methods change the history and the smoothed value.
     */
    @Synchronized
    private fun filteredSpeedMps(location: Location): Double {
        // A fix without a timestamp is dated with the current time.
        val recordedAtMs = when {
            location.time > 0L -> location.time
            else -> System.currentTimeMillis()
        }
        // A speed that is missing, not finite or negative becomes null; the filter then uses the
        // window estimate instead.
        val rawSpeed = location.takeIf { it.hasSpeed() && it.speed.isFinite() && it.speed >= 0f }
            ?.speed
            ?.toDouble()
        val accuracyM = location.takeIf { it.hasAccuracy() && it.accuracy.isFinite() && it.accuracy > 0f }
            ?.accuracy
            ?.toDouble()
        val point = SpeedPoint(
            lat = location.latitude,
            lon = location.longitude,
            recordedAtMs = recordedAtMs,
            rawSpeedMps = rawSpeed,
            accuracyM = accuracyM,
        )

        // The same fix often reaches this method more than once: over the socket and then over
        // HTTP, or again from the 10 s heartbeat. A repeat with the same time and coordinates
        // returns the current estimate without adding a point, so the history is not skewed.
        val previousBeforeAdd = speedHistory.peekLast()
        if (
            previousBeforeAdd != null &&
            previousBeforeAdd.recordedAtMs == point.recordedAtMs &&
            previousBeforeAdd.lat == point.lat &&
            previousBeforeAdd.lon == point.lon
        ) {
            return smoothedSpeedMps ?: rawSpeed ?: 0.0
        }

        speedHistory.addLast(point)
        // Keeps at most 6 points, then drops points more than 15 s older than the newest. At least
        // one point always remains.
        while (speedHistory.size > SPEED_HISTORY_MAX_POINTS) {
            speedHistory.removeFirst()
        }
        while (speedHistory.size > 1 && recordedAtMs - speedHistory.peekFirst().recordedAtMs > SPEED_HISTORY_WINDOW_MS) {
            speedHistory.removeFirst()
        }

        val calculatedSpeed = calculatedWindowSpeedMps(point)
        val stationary = isStationary(point, calculatedSpeed)
        // Speed sources in priority order: zero when stationary; the GPS speed when it passes the
        // trust checks; the speed computed over the window; the previous smoothed value; a raw
        // speed up to 45 m/s; otherwise zero.
        val candidateSpeed = when {
            stationary -> 0.0
            isReliableGpsSpeed(point, calculatedSpeed) -> rawSpeed ?: calculatedSpeed ?: 0.0
            calculatedSpeed != null -> calculatedSpeed
            smoothedSpeedMps != null -> smoothedSpeedMps ?: 0.0
            rawSpeed != null && rawSpeed <= SPEED_SOFT_MAX_MPS -> rawSpeed
            else -> 0.0
        }

        return smoothSpeed(candidateSpeed, stationary)
    }

    /**
     * Uses the oldest point that is between 1.2 s and 15 s older than the current one. Example: a
     * point 10 s earlier and 150 m away gives 150 / 10 = 15 m/s. Returns null when no such point
     * exists.
     */
    private fun calculatedWindowSpeedMps(current: SpeedPoint): Double? {
        if (speedHistory.size < 2) return null
        val previous = speedHistory
            .filter { candidate ->
                if (candidate === current) return@filter false
                val dt = current.recordedAtMs - candidate.recordedAtMs
                dt >= SPEED_MIN_SAMPLE_MS && dt <= SPEED_HISTORY_WINDOW_MS
            }
            .minByOrNull { it.recordedAtMs }
            ?: return null
        val dtSec = (current.recordedAtMs - previous.recordedAtMs) / 1000.0
        if (dtSec < 1.0) return null
        val meters = distanceMeters(previous.lat, previous.lon, current.lat, current.lon)
        return meters / dtSec
    }

    /**
     * A near-zero raw speed (under 0.25 m/s) is trusted as it is. Any other speed needs accuracy
     * of 60 m or better, must not exceed 45 m/s, and must not be far above the recent estimates.
     * Example: with a smoothed speed of 10, the limit is 10 × 2.2 + 12 = 34, so a raw 40 m/s is
     * rejected.
     */
    private fun isReliableGpsSpeed(point: SpeedPoint, calculatedSpeedMps: Double?): Boolean {
        val rawSpeed = point.rawSpeedMps ?: return false
        if (rawSpeed < 0.25) return true
        val accuracy = point.accuracyM ?: return false
        if (accuracy > SPEED_TRUSTED_ACCURACY_M) return false
        if (rawSpeed > SPEED_HARD_MAX_MPS) return false
        if (rawSpeed > SPEED_SOFT_MAX_MPS) return false
        if (smoothedSpeedMps != null && rawSpeed > smoothedSpeedMps!! * 2.2 + 12.0) return false
        if (calculatedSpeedMps != null && rawSpeed > calculatedSpeedMps * 2.4 + 10.0) return false
        return true
    }

    /**
     * Needs a window speed of at most 0.8 m/s (a missing speed counts as 0) and an anchor point at
     * least 12 s old. Because of the 15 s window, that anchor is 12 to 15 s old. The device counts
     * as stationary if it moved no more than max(10 m, 0.45 × the larger accuracy). Example:
     * accuracies of 30 and 40 give an allowance of 18 m.
     */
    private fun isStationary(point: SpeedPoint, calculatedSpeedMps: Double?): Boolean {
        if (speedHistory.size < 2) return false
        if ((calculatedSpeedMps ?: 0.0) > STATIONARY_SPEED_MPS) return false
        val anchor = speedHistory
            .filter { point.recordedAtMs - it.recordedAtMs >= STATIONARY_WINDOW_MS }
            .minByOrNull { it.recordedAtMs }
            ?: return false
        val meters = distanceMeters(anchor.lat, anchor.lon, point.lat, point.lon)
        val noise = max(
            STATIONARY_MIN_DISTANCE_M,
            max(point.accuracyM ?: 0.0, anchor.accuracyM ?: 0.0) * 0.45,
        )
        return meters <= noise
    }

    private fun smoothSpeed(candidateSpeedMps: Double, stationary: Boolean): Double {
        // Standing still or crawling resets the filter instead of easing towards zero.
        if (stationary || candidateSpeedMps < 0.35) {
            smoothedSpeedMps = 0.0
            return 0.0
        }
        // Asymmetric exponential smoothing: speeding up blends in 34% of the difference and
        // slowing down 48%. Examples: from 10, a candidate of 20 gives 10 + 10 × 0.34 = 13.4, and
        // a candidate of 4 gives 10 − 6 × 0.48 = 7.12. The result is clamped to 0..55 m/s.
        val previous = smoothedSpeedMps
        val next = if (previous == null) {
            candidateSpeedMps
        } else {
            val alpha = if (candidateSpeedMps >= previous) SPEED_ACCEL_ALPHA else SPEED_DECEL_ALPHA
            previous + (candidateSpeedMps - previous) * alpha
        }
        return next.coerceIn(0.0, SPEED_HARD_MAX_MPS).also {
            smoothedSpeedMps = it
        }
    }

    /**
     * Location.distanceBetween writes the distance into the first slot of the array it is given,
     * which is read back here.
     */
    private fun distanceMeters(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val result = FloatArray(1)
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, result)
        return result[0].toDouble()
    }

    /**
     * Called on each start and on destroy, so a new run does not blend in speeds from an earlier
     * one.
     */
    @Synchronized
    private fun resetSpeedFilter() {
        speedHistory.clear()
        smoothedSpeedMps = null
    }

    /**
     * appVersion is omitted when the version cannot be read. lastError is always present, and an
     * empty string means no error.
     */
    private fun backgroundTelemetryJson(lastError: String): JSONObject =
        JSONObject()
            .apply {
                val appVersion = appVersionLabel()
                if (appVersion.isNotBlank()) put("appVersion", appVersion)
            }
            .put("lastError", lastError)

    /**
     * Formats the time as milliseconds in UTC, with a literal Z. A new SimpleDateFormat is created
     * on each call, so the class is never shared between the main thread and OkHttp threads.
     */
    private fun locationRecordedAtIso(location: Location): String {
        val timeMs = if (location.time > 0L) location.time else System.currentTimeMillis()
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timeMs))
    }

    /**
     * Produces "versionName+versionCode", for example "1.2.0+15". It uses longVersionCode on API
     * 28 and later, and returns an empty string on any exception.
     */
    private fun appVersionLabel(): String =
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            "${info.versionName}+$code"
        } catch (_: Exception) {
            ""
        }

    /**
     * Stores the arguments under the same keys used for the intent extras, which the companion's
     * resumeIfConfigured also reads.
     */
    private fun persistStartArgs() {
        prefs().edit()
            .putString(EXTRA_SESSION_ID, sessionId)
            .putString(EXTRA_PARTICIPANT_ID, participantId)
            .putString(EXTRA_PARTICIPANT_TOKEN, participantToken)
            .putString(EXTRA_HTTP_BASE_URL, httpBaseUrl)
            .putString(EXTRA_WS_BASE_URL, wsBaseUrl)
            .putString(EXTRA_LOCATION_ACCURACY_MODE, locationAccuracyMode)
            .apply()
    }

    /**
     * Overwrites every field with its saved value. A missing mode falls back to stable.
     */
    private fun restoreStartArgs() {
        val prefs = prefs()
        sessionId = prefs.getString(EXTRA_SESSION_ID, "").orEmpty()
        participantId = prefs.getString(EXTRA_PARTICIPANT_ID, "").orEmpty()
        participantToken = prefs.getString(EXTRA_PARTICIPANT_TOKEN, "").orEmpty()
        httpBaseUrl = prefs.getString(EXTRA_HTTP_BASE_URL, "").orEmpty()
        wsBaseUrl = prefs.getString(EXTRA_WS_BASE_URL, "").orEmpty()
        locationAccuracyMode = normalizeLocationAccuracyMode(
            prefs.getString(EXTRA_LOCATION_ACCURACY_MODE, LOCATION_MODE_STABLE)
        )
    }

    private fun clearStartArgs() {
        prefs().edit().clear().apply()
    }

    /**
     * Start arguments and status share this one preferences file, so clearing it wipes both.
     */
    private fun prefs() =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null argument leaves that key unchanged, and an empty error string clears the shown error.
     * The update time is written on every call. apply writes asynchronously.
     */
    private fun persistServiceStatus(
        isRunning: Boolean? = null,
        transport: String? = null,
        error: String? = null,
    ) {
        val editor = prefs().edit()
        isRunning?.let { editor.putBoolean(STATUS_RUNNING, it) }
        transport?.let { editor.putString(STATUS_TRANSPORT, it) }
        error?.let { editor.putString(STATUS_ERROR, it) }
        editor.putLong(STATUS_UPDATED_AT, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Records when the fix was accepted rather than the fix's own time. Accuracy is stored as −1
     * when missing, and diagnostics turns that back into null.
     */
    private fun persistLastLocationStatus(location: Location) {
        prefs().edit()
            .putLong(STATUS_LAST_LOCATION_AT, System.currentTimeMillis())
            .putFloat(STATUS_LAST_LOCATION_ACCURACY, if (location.hasAccuracy()) location.accuracy else -1f)
            .apply()
    }

    /**
     * Low importance with no sound or vibration keeps the ongoing notification quiet. Creating the
     * channel again with the same id on each onCreate is allowed.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ДержимПуть: фоновая навигация",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Передача геопозиции во время активной поездки"
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * A tap opens the app's launcher activity, or MainActivity if none is found, reusing an
     * existing instance. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
     * with request code 1.
     */
    private fun buildNotification(): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("")
            .setContentText("Фоновая поездка: $connectionLabel")
            .setSubText("Код поездки сохраняется в приложении")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Re-posting under the foreground id replaces the shown notification with one carrying the
     * current label.
     */
    private fun updateNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The extra names also serve as preference keys, so saved arguments and intent extras line up
     * one to one.
     */
    companion object {
        private const val EXTRA_SESSION_ID = "sessionId"
        private const val EXTRA_PARTICIPANT_ID = "participantId"
        private const val EXTRA_PARTICIPANT_TOKEN = "participantToken"
        private const val EXTRA_HTTP_BASE_URL = "httpBaseUrl"
        private const val EXTRA_WS_BASE_URL = "wsBaseUrl"
        private const val EXTRA_LOCATION_ACCURACY_MODE = "locationAccuracyMode"
        private const val LOCATION_MODE_STABLE = "stable"
        private const val LOCATION_MODE_BALANCED = "balanced"
        private const val LOCATION_MODE_PRECISE = "precise"
        private const val STATUS_RUNNING = "statusRunning"
        private const val STATUS_TRANSPORT = "statusTransport"
        private const val STATUS_ERROR = "statusError"
        private const val STATUS_UPDATED_AT = "statusUpdatedAt"
        private const val STATUS_LAST_LOCATION_AT = "statusLastLocationAt"
        private const val STATUS_LAST_LOCATION_ACCURACY = "statusLastLocationAccuracy"
        private const val CHANNEL_ID = "driveforward_background_location"
        private const val PREFS_NAME = "driveforward_background_location"
        private const val NOTIFICATION_ID = 7301
        private const val RECONNECT_BASE_MS = 1500L
        private const val RECONNECT_MAX_MS = 10_000L
        private const val WAKE_LOCK_TIMEOUT_MS = 12 * 60 * 60 * 1000L
        private const val WAKE_LOCK_REFRESH_INTERVAL_MS = 30 * 60 * 1000L
        private const val HTTP_FALLBACK_INTERVAL_MS = 5_000L
        private const val HTTP_SHADOW_LOCATION_INTERVAL_MS = 15_000L
        private const val LOCATION_WATCHDOG_INTERVAL_MS = 10_000L
        private const val LOCATION_STALE_MS = 18_000L
        private const val CONNECTION_PING_INTERVAL_MS = 15_000L
        private const val LOCATION_SEND_HEARTBEAT_INTERVAL_MS = 10_000L
        private const val MAX_ACCEPTED_GPS_ACCURACY_M = 500f
        private const val STRICT_GPS_ACCURACY_M = 80f
        private const val MAX_REASONABLE_VEHICLE_SPEED_MPS = 75f
        private const val SPEED_HISTORY_MAX_POINTS = 6
        private const val SPEED_HISTORY_WINDOW_MS = 15_000L
        private const val SPEED_MIN_SAMPLE_MS = 1_200L
        private const val SPEED_TRUSTED_ACCURACY_M = 60.0
        private const val SPEED_SOFT_MAX_MPS = 45.0
        private const val SPEED_HARD_MAX_MPS = 55.0
        private const val SPEED_ACCEL_ALPHA = 0.34
        private const val SPEED_DECEL_ALPHA = 0.48
        private const val STATIONARY_SPEED_MPS = 0.8
        private const val STATIONARY_WINDOW_MS = 12_000L
        private const val STATIONARY_MIN_DISTANCE_M = 10.0
        private const val MAX_LAST_KNOWN_LOCATION_AGE_MS = 120_000L
        private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * Null or unknown values map to stable.
         */
        private fun normalizeLocationAccuracyMode(value: String?): String =
            when (value) {
                LOCATION_MODE_PRECISE -> LOCATION_MODE_PRECISE
                LOCATION_MODE_BALANCED -> LOCATION_MODE_BALANCED
                else -> LOCATION_MODE_STABLE
            }

        /**
         * Maps wss to https and ws to http. Any other value is returned unchanged.
         */
        private fun httpBaseUrlFromWs(value: String): String =
            when {
                value.startsWith("wss://") -> value.replaceFirst("wss://", "https://")
                value.startsWith("ws://") -> value.replaceFirst("ws://", "http://")
                else -> value
            }

        /**
         * The mode is normalized before it is put in the intent. startForegroundService obliges
         * the service to go foreground soon after it starts.
         */
        fun start(
            context: Context,
            sessionId: String,
            participantId: String,
            participantToken: String,
            httpBaseUrl: String,
            wsBaseUrl: String,
            locationAccuracyMode: String = LOCATION_MODE_STABLE,
        ) {
            val intent = Intent(context, BackgroundLocationService::class.java)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_PARTICIPANT_ID, participantId)
                .putExtra(EXTRA_PARTICIPANT_TOKEN, participantToken)
                .putExtra(EXTRA_HTTP_BASE_URL, httpBaseUrl)
                .putExtra(EXTRA_WS_BASE_URL, wsBaseUrl)
                .putExtra(EXTRA_LOCATION_ACCURACY_MODE, normalizeLocationAccuracyMode(locationAccuracyMode))
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // Clears the preferences before stopping, so neither a sticky restart nor
            // resumeIfConfigured finds a session. onDestroy then writes its offline status into
            // the emptied file, so diagnostics still reports isRunning as false.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            context.stopService(Intent(context, BackgroundLocationService::class.java))
        }

        /**
         * hasFineLocationPermission is true even with only coarse permission. Before Android Q,
         * background permission equals foreground permission. Timestamps are epoch milliseconds as
         * strings, and null when never set.
         */
        fun diagnostics(context: Context): Map<String, Any?> {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
            } else {
                fine || coarse
            }
            return mapOf(
                "isRunning" to prefs.getBoolean(STATUS_RUNNING, false),
                "isBatteryOptimizationIgnored" to powerManager.isIgnoringBatteryOptimizations(context.packageName),
                "hasFineLocationPermission" to (fine || coarse),
                "hasBackgroundLocationPermission" to background,
                "lastTransport" to prefs.getString(STATUS_TRANSPORT, null),
                "lastStatusAt" to prefs.getLong(STATUS_UPDATED_AT, 0L).takeIf { it > 0L }?.toString(),
                "lastLocationAt" to prefs.getLong(STATUS_LAST_LOCATION_AT, 0L).takeIf { it > 0L }?.toString(),
                "lastLocationAccuracyM" to prefs.getFloat(STATUS_LAST_LOCATION_ACCURACY, -1f).takeIf { it >= 0f },
                "lastError" to prefs.getString(STATUS_ERROR, null),
            )
        }

        /**
         * Restarts the service only if a session with its credentials and WebSocket URL was saved.
         * The HTTP URL is derived when missing, and the raw mode is passed on because start
         * normalizes it.
         */
        fun resumeIfConfigured(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val sessionId = prefs.getString(EXTRA_SESSION_ID, "").orEmpty()
            val participantId = prefs.getString(EXTRA_PARTICIPANT_ID, "").orEmpty()
            val participantToken = prefs.getString(EXTRA_PARTICIPANT_TOKEN, "").orEmpty()
            val wsBaseUrl = prefs.getString(EXTRA_WS_BASE_URL, "").orEmpty()
            var httpBaseUrl = prefs.getString(EXTRA_HTTP_BASE_URL, "").orEmpty()
            val locationAccuracyMode = prefs.getString(EXTRA_LOCATION_ACCURACY_MODE, LOCATION_MODE_STABLE).orEmpty()

            if (
                sessionId.isBlank() ||
                participantId.isBlank() ||
                participantToken.isBlank() ||
                wsBaseUrl.isBlank()
            ) {
                return
            }

            if (httpBaseUrl.isBlank()) {
                httpBaseUrl = httpBaseUrlFromWs(wsBaseUrl)
            }

            start(
                context = context,
                sessionId = sessionId,
                participantId = participantId,
                participantToken = participantToken,
                httpBaseUrl = httpBaseUrl,
                wsBaseUrl = wsBaseUrl,
                locationAccuracyMode = locationAccuracyMode,
            )
        }
    }

    /**
     * One speed sample. A null speed or accuracy means the fix lacked that value or it failed the
     * validity checks.
     */
    private data class SpeedPoint(
        val lat: Double,
        val lon: Double,
        val recordedAtMs: Long,
        val rawSpeedMps: Double?,
        val accuracyM: Double?,
    )
}
