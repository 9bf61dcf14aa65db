// Stand-in for the convoy server, compiled with the tests only: it serves just what
// BackgroundLocationService calls, on 127.0.0.1, and keeps what arrived so that a run can print it.
// WebSocket /realtime (participant:ping, location:update), POST /sessions/<id>/location and
// POST /sessions/<id>/ping; 400 for a body that lacks what the server needs, 404 for other paths.
package ru.pellavo.driveforward.stubs

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Records each accepted ping, location update or socket close as an Arrival in a
 * CopyOnWriteArrayList, which MockWebServer's threads write to while the test thread reads it.
 * start must run before httpUrl or wsUrl, since both read the bound port. An HTTP body is fully
 * parsed before anything is recorded, so a malformed one leaves no Arrival. A WebSocket message
 * with bad JSON, an unparsable time or an unknown type is dropped silently.
 */
class ConvoyServer {
    data class Arrival(
        val transport: String,
        val type: String,
        val sessionId: String,
        val participantId: String,
        val lat: Double? = null,
        val lon: Double? = null,
        val recordedAt: String? = null,
        val speedMps: Double? = null,
    )

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }
    val arrived = CopyOnWriteArrayList<Arrival>()

    fun start(port: Int = 0): ConvoyServer = apply { server.start(java.net.InetAddress.getByName("127.0.0.1"), port) }

    fun httpUrl(): String = "http://127.0.0.1:${server.port}"

    fun wsUrl(): String = "ws://127.0.0.1:${server.port}"

    fun shutdown() = server.shutdown()

    fun of(sessionId: String, participantId: String): List<Arrival> =
        arrived.filter { it.sessionId == sessionId && it.participantId == participantId }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath == "/realtime") {
            val sessionId = url.queryParameter("sessionId").orEmpty()
            val participantId = url.queryParameter("participantId").orEmpty()
            if (sessionId.isBlank() || participantId.isBlank() || url.queryParameter("participantToken").isNullOrBlank()) {
                return MockResponse().setResponseCode(400)
            }
            return MockResponse().withWebSocketUpgrade(Realtime(sessionId, participantId))
        }
        val match = Regex("/sessions/([^/]+)/(location|ping)").matchEntire(url.encodedPath)
        if (request.method != "POST" || match == null) return MockResponse().setResponseCode(404)
        val (sessionId, kind) = match.destructured
        val arrival = try {
            val body = JSONObject(request.body.readUtf8())
            val participantId = body.getString("participantId")
            if (participantId.isBlank() || body.getString("participantToken").isBlank()) null
            else if (kind == "ping") Arrival("http", "participant:ping", sessionId, participantId)
            else location("http", sessionId, participantId, body.getJSONObject("location"))
        } catch (_: JSONException) {
            null
        } catch (_: DateTimeParseException) {
            null
        } ?: return MockResponse().setResponseCode(400)
        arrived.add(arrival)
        return MockResponse().setBody("{\"ok\":true}")
    }

    private fun location(transport: String, sessionId: String, participantId: String, payload: JSONObject): Arrival {
        val recordedAt = payload.getString("recordedAt")
        Instant.parse(recordedAt)
        return Arrival(
            transport, "location:update", sessionId, participantId,
            payload.getDouble("lat"), payload.getDouble("lon"), recordedAt,
            payload.optDouble("speedMps").takeUnless { it.isNaN() },
        )
    }

    private inner class Realtime(val sessionId: String, val participantId: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val message = JSONObject(text)
                when (message.optString("type")) {
                    "participant:ping" -> arrived.add(Arrival("websocket", "participant:ping", sessionId, participantId))
                    "location:update" -> arrived.add(location("websocket", sessionId, participantId, message.getJSONObject("payload")))
                }
            } catch (_: JSONException) {
            } catch (_: DateTimeParseException) {
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            arrived.add(Arrival("websocket", "close", sessionId, participantId))
            webSocket.close(code, null)
        }
    }
}
