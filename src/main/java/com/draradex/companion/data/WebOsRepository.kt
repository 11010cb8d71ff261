/*
 * Connects to an LG webOS TV over a WebSocket on port 3000 and turns its SSAP and luna service
 * replies into the app's domain models (connection status, metric snapshot), and also sends
 * volume, mute, app launch and pointer commands. connect must succeed before any other call,
 * because every other public method reads the single stored session and throws
 * IllegalStateException when it is null. Client keys returned by pairing are kept in
 * SharedPreferences per TV address, so later connects can reuse them without pairing again. Each
 * public method switches to Dispatchers.IO, because session calls and the read-back pauses block
 * the thread.
 */
package com.draradex.companion.data

import android.content.Context
import android.content.SharedPreferences

import com.draradex.companion.domain.CodecInfo
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.DeviceIdentity
import com.draradex.companion.domain.ForegroundApp
import com.draradex.companion.domain.MediaPlayback
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.ResourceSummary
import com.draradex.companion.domain.RunningApp
import com.draradex.companion.domain.SystemInfo
import com.draradex.companion.domain.TemperatureSet
import com.draradex.companion.domain.TvBoxEndpoint

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONObject

class WebOsRepository(context: Context) {
    /**
     * Holds one client key per TV address, under the name built by keyName.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("lg_webos_keys", Context.MODE_PRIVATE)
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a long-lived socket with no traffic
     * is not dropped. Only the connect step is limited, to 4 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    /**
     * The one active session shared by all commands. It is replaced only after a new connect fully
     * succeeds, and cleared by disconnect.
     */
    private var session: WebOsSession? = null
    private var currentTarget: TvBoxEndpoint? = null
    /**
     * Message of the last failed connect, falling back to the exception's class name. A successful
     * connect resets it to null.
     */
    var lastError: String? = null
        private set

    /**
     * Errors are turned into a DeviceConnection with isConnected = false rather than rethrown. A
     * failed attempt leaves any earlier session in place.
     */
    suspend fun connect(target: TvBoxEndpoint): DeviceConnection = withContext(Dispatchers.IO) {
        var candidate: WebOsSession? = null
        try {
            currentTarget = target
            val savedKey = prefs.getString(keyName(target.address), null)
            // The first attempt reuses the stored key, if any, and does not ask the TV to show a
            // pairing prompt.
            candidate = createSession(target, savedKey)
            candidate.connect(requestPairing = false)
            // The saved key no longer grants pointer access: drop it and pair again.
            if (savedKey != null && !candidate.isPointerSocketAvailable()) {
                candidate.close()
                prefs.edit().remove(keyName(target.address)).apply()
                candidate = createSession(target, null)
                candidate.connect(requestPairing = true)
            }
            // Whatever key the final session holds is stored again, so a key issued by a fresh
            // pairing replaces the removed one.
            candidate.clientKey?.let { prefs.edit().putString(keyName(target.address), it).apply() }
            // A session left open by an earlier connect is closed once the new one stands.
            session?.close()
            session = candidate
            lastError = null
            DeviceConnection(
                status = "LG webOS подключен: ${target.address}",
                endpoint = "${target.address}:3000",
                isConnected = true
            )
        } catch (error: Throwable) {
            // Only the half-built candidate is closed here, never the existing session.
            candidate?.close()
            lastError = error.message ?: error.javaClass.simpleName
            DeviceConnection(
                status = "LG webOS не подключен: $lastError",
                endpoint = "${target.address}:3000",
                isConnected = false
            )
        }
    }

    private fun createSession(target: TvBoxEndpoint, clientKey: String?): WebOsSession {
        return WebOsSession(
            client = client,
            uri = "ws://${target.address}:3000",
            clientKey = clientKey
        )
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        session?.close()
        session = null
        currentTarget = null
    }

    /**
     * Sends 14 requests one after another on the current session, then maps the replies field by
     * field, with fallbacks. Values the webOS API does not expose (uptime, temperatures, memory,
     * storage, codecs) get fixed placeholder or empty values.
     */
    suspend fun collectSnapshot(): MetricSnapshot = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        val systemInfo = activeSession.request("ssap://system/getSystemInfo")
        val tvInfo = activeSession.request("luna://com.webos.service.tv.systemproperty/getSystemInfo")
        val audioStatus = activeSession.request("ssap://audio/getStatus")
        val volume = activeSession.request("ssap://audio/getVolume")
        val soundOutput = activeSession.request("ssap://audio/getSoundOutput")
        val mute = activeSession.request("ssap://audio/getMute")
        val powerState = activeSession.request("luna://com.webos.service.tvpower/power/getPowerState")
        val foreground = activeSession.request("ssap://com.webos.applicationManager/getForegroundAppInfo")
        val runningApps = activeSession.request("ssap://com.webos.applicationManager/listApps")
        val channel = activeSession.request("ssap://tv/getCurrentChannel")
        val channels = activeSession.request("ssap://tv/getChannelList")
        val connection = activeSession.request("luna://com.webos.service.connectionmanager/getstatus")
        val pointerSocket = activeSession.request("ssap://com.webos.service.networkinput/getPointerInputSocket")
        val serviceList = activeSession.request("ssap://api/getServiceList")

        // Keys from the second reply overwrite equal keys from the first, so the tv.systemproperty
        // values win over ssap system info.
        val payload = mergePayloads(systemInfo, tvInfo)
        // Takes the first non-blank of three keys. For example, if modelName is empty and
        // modelNameAscii is set, the ASCII name is used, and with all three missing the text is
        // "LG webOS TV".
        val model = payload.optString("modelName")
            .ifBlank { payload.optString("modelNameAscii") }
            .ifBlank { payload.optString("product_name") }
            .ifBlank { "LG webOS TV" }
        val os = payload.optString("webOSVersion")
            .ifBlank { payload.optString("firmwareVersion") }
            .ifBlank { payload.optString("sdkVersion") }
            .ifBlank { "?" }
        val foregroundApp = payload(foreground)
        val foregroundId = foregroundApp.optString("appId").ifBlank { "Нет данных" }
        val audioPayload = payload(audioStatus)
        val volumePayload = payload(volume)
        val soundOutputPayload = payload(soundOutput)
        val mutePayload = payload(mute)
        val powerPayload = payload(powerState)
        val connectionPayload = payload(connection)
        val channelPayload = payload(channel)
        val channelList = payload(channels)
        // Uses the length of "channelList", else of "channels", else 0 when neither array is
        // present.
        val channelCount = channelList.optJSONArray("channelList")?.length()
            ?: channelList.optJSONArray("channels")?.length()
            ?: 0
        val pointerPayload = payload(pointerSocket)
        val appsArray = payload(runningApps).optJSONArray("apps")
        val servicesArray = payload(serviceList).optJSONArray("services")
        // Blank entries are dropped. An empty result later prints as "NONE" in the certificates
        // list.
        val services = servicesArray?.let { array ->
            (0 until array.length()).map { index -> array.optString(index) }.filter { it.isNotBlank() }
        }.orEmpty()
        // A missing or non-object entry becomes an empty JSONObject, so that row shows the
        // fallbacks "-", "webOS" and "unknown". The list is sorted by lower-cased display name, so
        // case does not affect the order.
        val appsList = (0 until (appsArray?.length() ?: 0)).map { index ->
            val item = appsArray?.optJSONObject(index) ?: JSONObject()
            RunningApp(
                pid = item.optString("processId").ifBlank { "-" },
                user = item.optString("type").ifBlank { "webOS" },
                cpu = "NONE",
                memory = "NONE",
                name = item.optString("id").ifBlank { item.optString("appId").ifBlank { "unknown" } },
                displayName = item.optString("title").ifBlank { item.optString("name").ifBlank { item.optString("id").ifBlank { item.optString("appId").ifBlank { "unknown" } } } },
                healthStatus = "ДОСТУПНО",
                healthReason = item.optString("version").ifBlank { "LG webOS app" }
            )
        }.sortedBy { it.displayName.lowercase() }
        // The "Активное" line is trimmed so an empty title leaves no trailing space. The
        // pointer-socket line shows OK only when the reply carries a non-blank socketPath.
        val systemInfoText = listOf(
            "Модель: $model",
            "webOS/прошивка: $os",
            "Питание: ${powerPayload.optString("state").ifBlank { powerPayload.optString("powerState").ifBlank { "NONE" } }}",
            "Активное: $foregroundId ${foregroundApp.optString("title").ifBlank { "" }}".trim(),
            "Канал: ${channelPayload.optString("channelName").ifBlank { channelPayload.optString("channelNumber").ifBlank { "NONE" } }}",
            "Каналов найдено: $channelCount",
            "Wi-Fi: ${connectionPayload.optString("wifiName").ifBlank { connectionPayload.optString("ssid").ifBlank { "NONE" } }}",
            "IP: ${connectionPayload.optString("ipAddress").ifBlank { connectionPayload.optString("wiredIpAddress").ifBlank { "NONE" } }}",
            "Интернет: ${connectionPayload.optString("isInternetConnectionAvailable").ifBlank { connectionPayload.optString("internetConnectionState").ifBlank { "NONE" } }}",
            "Pointer socket: ${if (pointerPayload.optString("socketPath").isNotBlank()) "OK" else "NONE"}"
        ).joinToString("\n")

        // A missing volume key yields the default -1, which is shown as "NONE" rather than as a
        // number.
        val audioInfoText = listOf(
            "Громкость: ${volumePayload.optInt("volume", -1).takeIf { it >= 0 }?.toString() ?: "NONE"}",
            "Mute: ${mutePayload.optString("mute").ifBlank { volumePayload.optString("muted").ifBlank { "NONE" } }}",
            "Сценарий: ${audioPayload.optString("scenario").ifBlank { "NONE" }}",
            "Вывод: ${soundOutputPayload.optString("soundOutput").ifBlank { soundOutputPayload.optString("output").ifBlank { "NONE" } }}",
            "Raw audio: ${audioPayload.toCompactString()}"
        ).joinToString("\n")

        MetricSnapshot(
            identity = DeviceIdentity(
                manufacturer = "LG",
                model = model,
                androidVersion = "webOS $os",
                sdk = payload.optString("sdkVersion").ifBlank { "?" },
                abi = "webOS"
            ),
            uptime = "LG webOS API: uptime не раскрыт",
            temperatures = TemperatureSet.empty(),
            memory = ResourceSummary.empty("ОЗУ"),
            storage = ResourceSummary.empty("Хранилище"),
            runningApps = appsList,
            foregroundApp = ForegroundApp(
                packageName = foregroundId,
                activity = foregroundApp.optString("title")
            ),
            mediaPlayback = MediaPlayback(
                appName = foregroundId,
                state = foregroundApp.optString("processId").ifBlank { "LG foreground app" },
                description = foregroundApp.toString(2)
            ),
            userPackages = emptyList(),
            systemInfo = SystemInfo(
                codecs = listOf(CodecInfo("LG webOS: список кодеков через публичный SSAP не раскрыт", false)),
                certificates = listOf(
                    "DRM/сертификаты: публичный LG webOS SSAP не раскрывает Widevine/Netflix ESN",
                    "Сервисы LG: ${services.ifEmpty { listOf("NONE") }.joinToString(", ")}"
                ),
                displayMode = systemInfoText,
                audioOutput = audioInfoText
            )
        )
    }

    /**
     * The input is clamped to 0..100 (120 becomes 100, -5 becomes 0). After a pause, the volume is
     * read back, and any mismatch with the clamped value, including a null read, throws.
     */
    suspend fun setVolume(volume: Int) = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        val requested = volume.coerceIn(0, 100)
        activeSession.requestChecked("ssap://audio/setVolume", JSONObject().put("volume", requested))
        // The pause gives the TV time to apply the change before the read-back.
        Thread.sleep(350)
        val actual = activeSession.currentVolume()
        if (actual != requested) {
            error("LG громкость не изменилась: просили $requested, ТВ показывает ${actual?.toString() ?: "NONE"}")
        }
    }

    /**
     * The check is skipped when either reading is null. Otherwise an unchanged volume fails, for
     * example 10 before and 10 after.
     */
    suspend fun volumeUp() = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        val before = activeSession.currentVolume()
        activeSession.requestChecked("ssap://audio/volumeUp")
        Thread.sleep(350)
        val after = activeSession.currentVolume()
        if (before != null && after != null && after <= before) {
            error("LG volumeUp не изменил громкость: было $before, стало $after")
        }
    }

    /**
     * Mirror of volumeUp: it fails only when both readings exist and the volume did not drop, for
     * example 0 before and 0 after.
     */
    suspend fun volumeDown() = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        val before = activeSession.currentVolume()
        activeSession.requestChecked("ssap://audio/volumeDown")
        Thread.sleep(350)
        val after = activeSession.currentVolume()
        if (before != null && after != null && after >= before) {
            error("LG volumeDown не изменил громкость: было $before, стало $after")
        }
    }

    /**
     * Mute is confirmed through getVolume, reading "muted" first and then "mute".
     */
    suspend fun setMute(mute: Boolean) = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        activeSession.requestChecked("ssap://audio/setMute", JSONObject().put("mute", mute))
        Thread.sleep(250)
        val actual = payload(activeSession.requestChecked("ssap://audio/getVolume"))
        // When neither key is present, the requested value is assumed, so the check below passes.
        val actualMute = if (actual.has("muted")) actual.optBoolean("muted") else if (actual.has("mute")) actual.optBoolean("mute") else mute
        if (actualMute != mute) {
            error("LG mute не изменился: просили $mute, ТВ показывает $actualMute")
        }
    }

    /**
     * Returns the TV's reply to the launch request unchanged.
     */
    suspend fun launchApp(appId: String): JSONObject = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        activeSession.requestChecked("ssap://system.launcher/launch", JSONObject().put("id", appId))
    }

    /**
     * Sends the command over the pointer input channel, not as an SSAP request. The name is
     * upper-cased, so "home" is sent as HOME.
     */
    suspend fun sendButton(name: String) = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        activeSession.sendPointerCommand(listOf("type:button", "name:${name.uppercase()}"))
    }

    /**
     * dx and dy are passed through unchanged as relative movement, with no clamping.
     */
    suspend fun movePointer(dx: Int, dy: Int) = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        activeSession.sendPointerCommand(listOf("type:move", "dx:$dx", "dy:$dy"))
    }

    suspend fun clickPointer() = withContext(Dispatchers.IO) {
        val activeSession = session ?: error("LG webOS не подключен")
        activeSession.sendPointerCommand(listOf("type:click"))
    }

    /**
     * Copies every key of both unwrapped replies into a new object, the first reply and then the
     * second. A key present in both ends up with the second reply's value.
     */
    private fun mergePayloads(first: JSONObject, second: JSONObject): JSONObject {
        val merged = JSONObject()
        listOf(payload(first), payload(second)).forEach { source ->
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                merged.put(key, source.opt(key))
            }
        }
        return merged
    }

    /**
     * The TV address is appended to the fixed prefix, so each address has its own stored key.
     */
    private fun keyName(address: String): String = "client_key_$address"
}
