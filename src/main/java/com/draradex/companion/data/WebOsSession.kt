package com.draradex.companion.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * One SSAP connection to an LG webOS TV: register (with the stored client-key, or by asking the TV
 * to pair), requests answered by id, and the pointer input socket for buttons and the cursor.
 */
class WebOsSession(
    private val client: OkHttpClient,
    private val uri: String,
    clientKey: String?
) {
    var clientKey: String? = clientKey
        private set
    private val pending = ConcurrentHashMap<String, PendingRequest>()
    private val nextId = AtomicInteger(1)
    private var socket: WebSocket? = null
    private var pointerSocket: WebSocket? = null
    private var pointerPath: String? = null
    @Volatile private var failure: String? = null

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            // The TV first answers a pairing register with {pairingType: PROMPT}; the key comes later.
            if (message.optString("type") == "response" && payload(message).has("pairingType")) return
            pending.remove(message.optString("id"))?.let { request ->
                request.value.set(message)
                request.latch.countDown()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            failure = t.message ?: t.javaClass.simpleName
            failAll(failure.orEmpty())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            failAll("соединение закрыто ($code)")
        }
    }

    fun connect(requestPairing: Boolean) {
        val registerPayload = JSONObject()
            .put("forcePairing", false)
            .put("pairingType", "PROMPT")
            .put("manifest", MANIFEST)
        val key = clientKey
        if (!requestPairing && key != null) registerPayload.put("client-key", key)
        socket = client.newWebSocket(Request.Builder().url(uri).build(), listener)
        // Pairing waits for the user to accept the prompt on the TV.
        val timeout = if (requestPairing || key == null) PAIRING_TIMEOUT_SECONDS else REQUEST_TIMEOUT_SECONDS
        val answer = send("register", null, registerPayload, timeout)
        if (answer.optString("type") != "registered") {
            close()
            error("LG webOS: регистрация не удалась: ${errorText(answer)}")
        }
        clientKey = payload(answer).optString("client-key").ifBlank { clientKey }
    }

    fun request(uri: String, payload: JSONObject? = null): JSONObject =
        send("request", uri, payload, REQUEST_TIMEOUT_SECONDS)

    fun requestChecked(uri: String, payload: JSONObject? = null): JSONObject {
        val answer = request(uri, payload)
        if (answer.optString("type") == "error" || !payload(answer).optBoolean("returnValue", true)) {
            error("LG webOS ошибка $uri: ${errorText(answer)}")
        }
        return answer
    }

    fun currentVolume(): Int? {
        val answer = payload(request("ssap://audio/getVolume"))
        if (answer.has("volume")) return answer.optInt("volume")
        return answer.optJSONObject("volumeStatus")?.takeIf { it.has("volume") }?.optInt("volume")
    }

    fun isPointerSocketAvailable(): Boolean {
        pointerPath = payload(request("ssap://com.webos.service.networkinput/getPointerInputSocket"))
            .optString("socketPath")
            .ifBlank { null }
        return pointerPath != null
    }

    @Synchronized
    fun sendPointerCommand(lines: List<String>) {
        val pointer = pointerSocket ?: run {
            val path = pointerPath ?: if (isPointerSocketAvailable()) pointerPath else null
            path ?: error("LG pointer socket недоступен")
            client.newWebSocket(Request.Builder().url(path).build(), object : WebSocketListener() {})
                .also { pointerSocket = it }
        }
        if (!pointer.send(lines.joinToString("\n") + "\n\n")) {
            pointerSocket = null
            error("LG pointer socket закрыт")
        }
    }

    fun close() {
        socket?.close(1000, null)
        pointerSocket?.close(1000, null)
        socket = null
        pointerSocket = null
        failAll("сессия закрыта")
    }

    private fun send(type: String, uri: String?, payload: JSONObject?, timeoutSeconds: Long): JSONObject {
        val activeSocket = socket ?: error("LG webOS не подключен")
        val id = "${type}_${nextId.getAndIncrement()}"
        val message = JSONObject().put("type", type).put("id", id)
        uri?.let { message.put("uri", it) }
        payload?.let { message.put("payload", it) }
        val request = PendingRequest()
        pending[id] = request
        if (!activeSocket.send(message.toString())) {
            pending.remove(id)
            error("LG webOS: ${failure ?: "соединение закрыто"}, ${uri ?: type} не отправлен")
        }
        if (!request.latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
            pending.remove(id)
            error("LG webOS не ответил за $timeoutSeconds с: ${uri ?: type}")
        }
        return request.value.get() ?: error("LG webOS: пустой ответ на ${uri ?: type}")
    }

    private fun failAll(reason: String) {
        pending.keys.toList().forEach { id ->
            pending.remove(id)?.let { request ->
                request.value.set(JSONObject().put("type", "error").put("id", id).put("error", reason))
                request.latch.countDown()
            }
        }
    }

    private fun errorText(answer: JSONObject): String =
        answer.optString("error").ifBlank { payload(answer).optString("errorText") }.ifBlank { answer.toCompactString() }

    private companion object {
        const val REQUEST_TIMEOUT_SECONDS = 5L
        const val PAIRING_TIMEOUT_SECONDS = 60L
        val MANIFEST: JSONObject = JSONObject()
            .put("manifestVersion", 1)
            .put("appVersion", "1.0")
            .put(
                "permissions", JSONArray(
                    listOf(
                        "LAUNCH", "CONTROL_AUDIO", "CONTROL_INPUT_JOYSTICK", "CONTROL_MOUSE_AND_KEYBOARD",
                        "READ_INSTALLED_APPS", "READ_RUNNING_APPS", "READ_APP_STATUS", "READ_POWER_STATE",
                        "READ_CURRENT_CHANNEL", "READ_TV_CHANNEL_LIST", "READ_NETWORK_STATE", "READ_SETTINGS"
                    )
                )
            )
    }
}

/**
 * The "payload" object of an SSAP message, or an empty object when it has none.
 */
internal fun payload(json: JSONObject): JSONObject = json.optJSONObject("payload") ?: JSONObject()

/**
 * Single-line JSON text.
 */
internal fun JSONObject.toCompactString(): String = toString()
