package com.draradex.companion

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val appPrefs = application.getSharedPreferences("tvbox_monitor_settings", Context.MODE_PRIVATE)
    private val repository = MonitoringRepository(application)
    private val webOsRepository = WebOsRepository(application)
    private val snapshot = MutableStateFlow(MetricSnapshot())
    private val connection = MutableStateFlow(DeviceConnection())
    /**
     * loadSettings reads appPrefs, so appPrefs must stay declared above this property. Kotlin runs
     * property initializers in declaration order.
     */
    private val settings = MutableStateFlow(loadSettings())
    private val connectionLogs = MutableStateFlow<List<String>>(emptyList())
    private val adbScan = MutableStateFlow(AdbScanState())
    private val miSound = MutableStateFlow(
        MiSoundState(
            status = "Mi Sound можно включить только на TV Box Xiaomi.",
            bands = loadSavedMiSoundBands()
        )
    )
    private val updateStatus = MutableStateFlow(UpdateCheckers.currentStatus(application))

    private suspend fun collectSnapshot(): MetricSnapshot {
        // Sensor selections are passed only to the ADB repository. WebOS collection takes none.
        val result = if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) {
            webOsRepository.collectSnapshot()
        } else {
            repository.collectSnapshot(
                settings.value.selectedCpuSensor,
                settings.value.selectedGpuSensor,
                settings.value.selectedMemorySensor
            )
        }
        // The connection flag is read after collection finishes, so a box is remembered only if
        // the connection is still up at that point.
        if (connection.value.isConnected) {
            rememberConnectedBox()
        }
        return result
    }

    private fun rememberConnectedBox() {
        val connectedBox = settings.value.selectedBox ?: return
        if (connectedBox.address.isBlank()) return
        // Boxes are deduplicated by adbTarget, not by id. A box already saved under another id is
        // not added again.
        val alreadyExists = settings.value.savedBoxes.any { it.adbTarget == connectedBox.adbTarget }
        if (alreadyExists) return

        // The id is built as "box-<address>-<port>". This only changes the in-memory settings,
        // because saveSettings is not called here.
        val remembered = connectedBox.copy(
            id = "box-${connectedBox.address}-${connectedBox.port}",
            title = "Ранее подключенный ${connectedBox.adbTarget}"
        )
        settings.value = settings.value.copy(savedBoxes = settings.value.savedBoxes + remembered)
    }

    private fun buildDiagnosticsReport(): String {
        val s = settings.value
        val c = connection.value
        val u = updateStatus.value
        val m = miSound.value
        val snap = snapshot.value
        val scan = adbScan.value
        return JSONObject()
            .put(
                "app",
                JSONObject()
                    .put("versionName", "0.1.37")
                    .put("versionCode", 38)
            )
            .put(
                "settings",
                JSONObject()
                    .put("manualAddress", s.manualAddress)
                    .put("manualPort", s.manualPort)
                    .put("pairingPort", s.pairingPort)
                    .put("pairingCodeLength", s.pairingCode.length)
                    .put("selectedBoxId", s.selectedBoxId)
                    .put("connectOnStart", s.connectOnStart)
                    .put("connectionMode", s.connectionMode.name)
                    .put("selectedCpuSensor", s.selectedCpuSensor.orEmpty())
                    .put("selectedGpuSensor", s.selectedGpuSensor.orEmpty())
                    .put("selectedMemorySensor", s.selectedMemorySensor.orEmpty())
            )
            .put(
                "connection",
                JSONObject()
                    .put("status", c.status)
                    .put("endpoint", c.endpoint)
                    .put("isConnected", c.isConnected)
            )
            .put(
                "update",
                JSONObject()
                    .put("currentVersionName", u.currentVersionName)
                    .put("currentVersionCode", u.currentVersionCode)
                    .put("availableVersionName", u.updateInfo?.versionName.orEmpty())
                    .put("availableVersionCode", u.updateInfo?.versionCode ?: 0)
                    .put("error", u.error.orEmpty())
            )
            .put(
                "miSound",
                JSONObject()
                    .put("supported", m.supported)
                    .put("enabled", m.enabled)
                    .put("status", m.status)
                    .put("isBusy", m.isBusy)
                    .put("bands", JSONArray(m.bands.map { it.value }))
                    .put("beforeBands", JSONArray(m.beforeBands))
                    .put("afterBands", JSONArray(m.afterBands))
            )
            .put(
                "snapshot",
                JSONObject()
                    .put(
                        "identity",
                        JSONObject()
                            .put("manufacturer", snap.identity.manufacturer)
                            .put("model", snap.identity.model)
                            .put("version", snap.identity.androidVersion)
                            .put("abi", snap.identity.abi)
                    )
                    .put(
                        "foreground",
                        JSONObject()
                            .put("packageName", snap.foregroundApp.packageName)
                            .put("activity", snap.foregroundApp.activity)
                    )
                    .put(
                        "media",
                        JSONObject()
                            .put("appName", snap.mediaPlayback.appName)
                            .put("state", snap.mediaPlayback.state)
                    )
                    .put("displayMode", snap.systemInfo.displayMode)
                    .put("audioOutput", snap.systemInfo.audioOutput)
                    .put("certificates", JSONArray(snap.systemInfo.certificates))
                    .put(
                        "temperatures",
                        JSONObject()
                            .put("cpu", snap.temperatures.cpu.currentCelsius ?: JSONObject.NULL)
                            .put("gpu", snap.temperatures.gpu.currentCelsius ?: JSONObject.NULL)
                            .put("memory", snap.temperatures.memory.currentCelsius ?: JSONObject.NULL)
                            .put("cpuSensor", snap.temperatures.cpu.selectedSensorName.orEmpty())
                            .put("gpuSensor", snap.temperatures.gpu.selectedSensorName.orEmpty())
                            .put("memorySensor", snap.temperatures.memory.selectedSensorName.orEmpty())
                            .put("all", JSONArray(snap.temperatures.all.map {
                                JSONObject().put("name", it.name).put("celsius", it.celsius)
                            }))
                    )
                    .put("runningApps", JSONArray(snap.runningApps.take(60).map {
                        JSONObject()
                            .put("name", it.name)
                            .put("displayName", it.displayName)
                            .put("status", it.healthStatus)
                            .put("reason", it.healthReason)
                    }))
            )
            .put(
                "adbScan",
                JSONObject()
                    .put("isScanning", scan.isScanning)
                    .put("status", scan.status.orEmpty())
                    .put("results", JSONArray(scan.results.map {
                        JSONObject().put("target", it.endpoint.adbTarget).put("source", it.source)
                    }))
            )
            .put("logs", JSONArray(connectionLogs.value))
            .toString()
    }

    /**
     * Locale.US keeps the digits ASCII on any device locale. A new formatter per call avoids
     * sharing a SimpleDateFormat, which is not thread-safe.
     */
    private fun timeStamp(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    // Sorts connect candidates by preference and drops those on the pairing port.
    private fun List<AdbScanResult>.preferredConnectResults(
        pairingPort: Int?
    ): List<AdbScanResult> {
        // Sort keys, in order: entries whose source is "ADB connect" come first, then entries not
        // on the pairing port, then port 5555 ahead of any other port, since false sorts before
        // true. The sort is stable, so ties keep scan order. The filter then drops every entry on
        // the pairing port. A null pairingPort keeps all entries.
        return this
            .sortedWith(
                compareByDescending<AdbScanResult> { result ->
                    result.source == "ADB connect"
                }.thenByDescending { result ->
                    pairingPort == null || result.endpoint.port != pairingPort
                }.thenBy { result ->
                    result.endpoint.port != 5555
                }
            )
            .filterNot { result ->
                pairingPort != null && result.endpoint.port == pairingPort
            }
    }

    private fun loadSettings(): AppSettings {
        val defaults = AppSettings.defaults()
        return defaults.copy(
            selectedBoxId = appPrefs.getString("selected_box_id", defaults.selectedBoxId),
            manualAddress = appPrefs.getString("manual_address", defaults.manualAddress).orEmpty(),
            manualPort = appPrefs.getString("manual_port", defaults.manualPort).orEmpty(),
            pairingPort = appPrefs.getString("pairing_port", defaults.pairingPort).orEmpty(),
            pairingCode = "",
            connectOnStart = appPrefs.getBoolean("connect_on_start", defaults.connectOnStart),
            connectionMode = runCatching {
                // valueOf throws for a stored name that matches no enum constant, for example
                // after a rename. The default mode is used instead.
                ConnectionMode.valueOf(
                    appPrefs.getString("connection_mode", defaults.connectionMode.name).orEmpty()
                )
            }.getOrDefault(defaults.connectionMode),
            selectedCpuSensor = appPrefs.getString("selected_cpu_sensor", defaults.selectedCpuSensor),
            selectedGpuSensor = appPrefs.getString("selected_gpu_sensor", defaults.selectedGpuSensor),
            selectedMemorySensor = appPrefs.getString("selected_memory_sensor", defaults.selectedMemorySensor)
        )
    }

    private fun updateSettings(value: AppSettings) {
        // In-memory state is updated first. The write in saveSettings uses apply(), which persists
        // asynchronously.
        settings.value = value
        saveSettings(value)
    }

    private fun saveSettings(value: AppSettings) {
        appPrefs.edit()
            .putString("selected_box_id", value.selectedBoxId)
            .putString("manual_address", value.manualAddress)
            .putString("manual_port", value.manualPort)
            .putString("pairing_port", value.pairingPort)
            .putBoolean("connect_on_start", value.connectOnStart)
            .putString("connection_mode", value.connectionMode.name)
            .putString("selected_cpu_sensor", value.selectedCpuSensor)
            .putString("selected_gpu_sensor", value.selectedGpuSensor)
            .putString("selected_memory_sensor", value.selectedMemorySensor)
            .apply()
    }

    private fun loadSavedMiSoundBands(): List<Int> {
        val raw = appPrefs.getString("mi_sound_bands", null)
        if (raw != null) {
            val saved = raw
                .split(',')
                .mapNotNull { it.trim().toIntOrNull()?.coerceIn(0, 100) }
                .take(12)
            // The value is used only if exactly 12 valid numbers survive. "120,-5,x" followed by
            // ten more numbers gives 100, 0 and those ten, which is 12 kept, while a single
            // non-number among 12 leaves 11 and falls back to defaults. Extra entries beyond 12
            // are cut off.
            if (saved.size == 12) return saved
        }
        return MiSoundBand.defaultValues()
    }

    private fun saveMiSoundBands(values: List<Int>) {
        val normalized = values.take(12).map { it.coerceIn(0, 100) }
        // Fewer than 12 values writes nothing, so the previously stored bands stay in preferences.
        // More than 12 are truncated and each value is clamped to 0..100.
        if (normalized.size != 12) return

        appPrefs.edit()
            .putString("mi_sound_bands", normalized.joinToString(","))
            .apply()
    }
}
