// Stand-in for an LG webOS TV's local SSAP WebSocket API (what WebOsRepository / WebOsSession talk to).
// Test classpath only. It listens on ws://127.0.0.1:3000 (the port WebOsRepository dials): "register" accepts a
// known client-key and answers with the same key; with none, an unknown one, or forcePairing set, it answers the
// PROMPT as accepted by the user ("response" {pairingType PROMPT}, then "registered" with a new client-key).
// Every request URI WebOsRepository sends is answered from the fields below ("response" with returnValue true;
// an unknown URI gets "error"). The pointer input socket (/resources/<id>/netinput.pointer.sock) keeps the
// button / move / click lines it receives in pointerLines.
package standin

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class WebOsTvStandIn(private val port: Int = 3000) : Closeable {
    data class TvApp(val id: String, val title: String)

    @Volatile var volume: Int = 12
    @Volatile var muted: Boolean = false
    @Volatile var foregroundAppId: String = "com.webos.app.livetv"
    val apps: MutableList<TvApp> = CopyOnWriteArrayList(
        listOf(
            TvApp("com.webos.app.livetv", "Live TV"),
            TvApp("youtube.leanback.v4", "YouTube"),
            TvApp("netflix", "Netflix"),
            TvApp("com.webos.app.browser", "Web Browser")
        )
    )
    val knownClientKeys: MutableSet<String> = CopyOnWriteArraySet()
    /** Every register is answered as a fresh, accepted pairing prompt (a new key), known key or not. */
    @Volatile var forcePairing: Boolean = false
    /** Non-blank lines received on the pointer input socket, in order. */
    val pointerLines: MutableList<String> = CopyOnWriteArrayList()
    /** App ids launched through ssap://system.launcher/launch, in order. */
    val launched: MutableList<String> = CopyOnWriteArrayList()
    /** setVolume / volumeUp / volumeDown / setMute answer returnValue true but leave volume and mute as they are. */
    @Volatile var ignoreAudioChanges: Boolean = false

    private val server = MockWebServer()

    fun start(): WebOsTvStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.startsWith("/resources/") && path.endsWith("/netinput.pointer.sock") ->
                        MockResponse().withWebSocketUpgrade(PointerListener())
                    path == "/" || path.isEmpty() -> MockResponse().withWebSocketUpgrade(SsapListener())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() {
        server.shutdown()
    }

    private inner class SsapListener : WebSocketListener() {
        @Volatile private var registered = false

        // Answering the client's close lets MockWebServer end the connection (and shutdown() return).
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val id = message.optString("id")
            val payload = message.optJSONObject("payload") ?: JSONObject()
            when (message.optString("type")) {
                "register" -> register(webSocket, id, payload)
                "request" -> {
                    val uri = message.optString("uri")
                    val answer = if (registered) answer(uri, payload) else null
                    if (answer == null) {
                        val error = if (registered) "404 no such service or method" else "401 insufficient permissions (not registered)"
                        webSocket.send(JSONObject().put("type", "error").put("id", id).put("error", error).put("payload", JSONObject()).toString())
                    } else {
                        webSocket.send(JSONObject().put("type", "response").put("id", id).put("payload", answer).toString())
                    }
                }
                else -> webSocket.send(JSONObject().put("type", "error").put("id", id).put("error", "400 bad request").toString())
            }
        }

        private fun register(webSocket: WebSocket, id: String, payload: JSONObject) {
            val key = payload.optString("client-key")
            // Unlike a real webOS TV, which waits for the user to answer its on-screen prompt, a
            // missing, unknown or forced key is accepted at once. The PROMPT response and the
            // registered message with a new key go out back to back, and there is no rejection or
            // timeout path.
            val clientKey = if (key.isNotBlank() && key in knownClientKeys && !forcePairing && !payload.optBoolean("forcePairing")) {
                key
            } else {
                // The user accepts the prompt on the TV.
                webSocket.send(JSONObject().put("type", "response").put("id", id).put("payload", JSONObject().put("pairingType", "PROMPT").put("returnValue", true)).toString())
                UUID.randomUUID().toString().replace("-", "").also { knownClientKeys.add(it) }
            }
            registered = true
            webSocket.send(JSONObject().put("type", "registered").put("id", id).put("payload", JSONObject().put("client-key", clientKey)).toString())
        }
    }

    private inner class PointerListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Lines on the pointer socket are only stored, unlike on a real TV where they move and
            // click the cursor, so tests see the input only through pointerLines.
            pointerLines.addAll(text.split("\n").filter { it.isNotBlank() })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }

    private fun ok(): JSONObject = JSONObject().put("returnValue", true)

    private fun appTitle(id: String): String = apps.firstOrNull { it.id == id }?.title ?: id

    /**
     * Answers come from this class's fields or from fixed literals (model name, firmware version,
     * channel list, network status). None of them changes unless a test edits volume, muted,
     * foregroundAppId or apps, or a request changes them.
     */
    private fun answer(uri: String, payload: JSONObject): JSONObject? = when (uri) {
        "ssap://system/getSystemInfo" -> ok()
            .put("modelName", "OLED55C1 (stand-in)")
            .put("receiverType", "dvb")
            .put("features", JSONObject().put("3d", false).put("dvr", false))
        "luna://com.webos.service.tv.systemproperty/getSystemInfo" -> ok()
            .put("modelName", "OLED55C1 (stand-in)")
            .put("firmwareVersion", "03.20.10")
            .put("sdkVersion", "6.3.0")
            .put("product_name", "webOSTV 6.0")
        "ssap://audio/getStatus" -> ok()
            .put("scenario", "mastervolume_tv_speaker")
            .put("volume", volume)
            .put("mute", muted)
            .put("volumeMax", 100)
        "ssap://audio/getVolume" -> ok().put("scenario", "mastervolume_tv_speaker").put("volume", volume).put("muted", muted)
        "ssap://audio/getSoundOutput" -> ok().put("soundOutput", "tv_speaker")
        "ssap://audio/getMute" -> ok().put("mute", muted)
        "ssap://audio/setVolume" -> ok().also { if (!ignoreAudioChanges) volume = payload.optInt("volume", volume).coerceIn(0, 100) }
        "ssap://audio/volumeUp" -> ok().also { if (!ignoreAudioChanges) volume = (volume + 1).coerceIn(0, 100) }
        "ssap://audio/volumeDown" -> ok().also { if (!ignoreAudioChanges) volume = (volume - 1).coerceIn(0, 100) }
        "ssap://audio/setMute" -> ok().also { if (!ignoreAudioChanges) muted = payload.optBoolean("mute", muted) }
        "luna://com.webos.service.tvpower/power/getPowerState" -> ok().put("state", "Active")
        "ssap://com.webos.applicationManager/getForegroundAppInfo" -> ok()
            .put("appId", foregroundAppId)
            .put("title", appTitle(foregroundAppId))
            .put("processId", "")
            .put("windowId", "")
        "ssap://com.webos.applicationManager/listApps" -> ok().put(
            "apps",
            JSONArray(apps.map { JSONObject().put("id", it.id).put("title", it.title).put("version", "1.0.0").put("type", "web") })
        )
        "ssap://tv/getCurrentChannel" -> ok().put("channelName", "Первый").put("channelNumber", "1")
        "ssap://tv/getChannelList" -> ok().put(
            "channelList",
            JSONArray(listOf("Первый", "Второй", "Третий").mapIndexed { index, name -> JSONObject().put("channelNumber", "${index + 1}").put("channelName", name) })
        )
        "luna://com.webos.service.connectionmanager/getstatus" -> ok()
            .put("isInternetConnectionAvailable", true)
            .put("wifiName", "stand-in")
            .put("ipAddress", "127.0.0.1")
        "ssap://com.webos.service.networkinput/getPointerInputSocket" -> ok()
            .put("socketPath", "ws://127.0.0.1:$port/resources/${UUID.randomUUID().toString().replace("-", "")}/netinput.pointer.sock")
        "ssap://api/getServiceList" -> ok().put(
            "services",
            JSONArray(listOf("api", "audio", "system", "system.launcher", "tv", "com.webos.applicationManager", "com.webos.service.networkinput"))
        )
        "ssap://system.launcher/launch" -> {
            val appId = payload.optString("id")
            if (apps.any { it.id == appId }) {
                foregroundAppId = appId
                launched.add(appId)
                ok().put("id", appId).put("sessionId", UUID.randomUUID().toString())
            } else {
                JSONObject().put("returnValue", false).put("errorCode", -101).put("errorText", "app not found: $appId")
            }
        }
        else -> null
    }
}
