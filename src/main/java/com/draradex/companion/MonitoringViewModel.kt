/*
 * Connects the app to one TV box or TV, keeps its metrics current, runs remote actions on it, and
 * manages the MiSound equalizer, app updates and diagnostics reports. Each piece of state lives in
 * its own MutableStateFlow, and three nested combine stages fold them into the single public
 * `state` flow the UI collects. Every connect, pairing and scan coroutine captures
 * connectionGeneration when it starts and drops its result if disconnectBox has bumped the counter
 * since. Settings and equalizer bands are kept in one private SharedPreferences file, read once at
 * construction and written back through updateSettings and saveMiSoundBands. User-visible progress
 * goes to actionStatus, and history goes to a newest-first log capped at 40 lines.
 */
package com.draradex.companion

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.adb.LibAdbClient
import com.draradex.companion.data.DiagnosticsRepository
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.UpdateRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.HardwareProfile
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import com.draradex.companion.domain.TvBoxEndpoint
import com.draradex.companion.domain.UpdateStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound for one full snapshot in refreshInternal; when it is exceeded, withTimeout throws
 * inside runCatching and the failure branch logs it instead of the snapshot changing.
 */
private const val MONITORING_TIMEOUT_MS = 6_000L

/**
 * Shorter bound for the temperature-only poll; a timed-out poll keeps the previous temperatures in
 * the snapshot.
 */
private const val TEMPERATURE_TIMEOUT_MS = 2_500L

/**
 * Holds the same text as the literal key used in loadSettings and saveSettings; the stored value
 * and these names must stay equal.
 */
private const val KEY_SELECTED_BOX_ID = "selected_box_id"

private const val KEY_CONNECTION_MODE = "connection_mode"

private const val KEY_MANUAL_ADDRESS = "manual_address"

private const val KEY_MANUAL_PORT = "manual_port"

private const val KEY_PAIRING_PORT = "pairing_port"

private const val KEY_CONNECT_ON_START = "connect_on_start"

/**
 * Key whose stored value is the 12 band levels joined by commas, written by saveMiSoundBands and
 * parsed by loadSavedMiSoundBands.
 */
private const val KEY_MI_SOUND_BANDS = "mi_sound_bands"

private const val KEY_SELECTED_CPU_SENSOR = "selected_cpu_sensor"

private const val KEY_SELECTED_GPU_SENSOR = "selected_gpu_sensor"

private const val KEY_SELECTED_MEMORY_SENSOR = "selected_memory_sensor"

/**
 * Minimum gap between unforced connectBox attempts. For example, an attempt at t=10 000 ms
 * followed by one at t=12 000 ms gives 2 000 < 3 000, so the second is skipped; scan fallbacks
 * pass force = true and bypass it.
 */
private const val CONNECT_COOLDOWN_MS = 3_000L

/**
 * Tied to the Application rather than an Activity, so it can start the installer and settings
 * screens with FLAG_ACTIVITY_NEW_TASK.
 */
class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * ADB-side repository; besides calls, this class reads its lastAdbError and
     * lastCollectionErrors after operations to build status and log text.
     */
    internal val repository = MonitoringRepository(LibAdbClient(application))
    internal val webOsRepository = WebOsRepository(application)
    private val updateRepository = UpdateRepository()
    private val diagnosticsRepository = DiagnosticsRepository()
    /**
     * Private preferences file holding every persisted setting and the saved equalizer bands; it
     * must be initialised before settings and miSound below, whose initialisers read it.
     */
    private val appPrefs = application.getSharedPreferences("tvbox_companion_state", Context.MODE_PRIVATE)
    private val snapshot = MutableStateFlow(MetricSnapshot.empty())
    private val connection = MutableStateFlow(DeviceConnection.disconnected())
    /**
     * Seeded once here and only read afterwards in this class.
     */
    private val profiles = MutableStateFlow(HardwareProfile.seedProfiles())
    /**
     * Loaded from preferences during construction; the init block further down reads
     * connectOnStart, which is why this initialiser has to sit above it.
     */
    internal val settings = MutableStateFlow(loadSettings())
    /**
     * Also works as a guard: pollTemperatures and refreshInternal both return early while it is
     * true, so their collections do not overlap.
     */
    private val refreshing = MutableStateFlow(false)
    private val connecting = MutableStateFlow(false)
    private val pairing = MutableStateFlow(false)
    /**
     * One-line status for the UI; null means nothing to show, and most finished actions reset it
     * to null.
     */
    private val actionStatus = MutableStateFlow<String?>(null)
    /**
     * Newest-first log written only through addLog, which keeps at most 40 entries; it is also
     * copied whole into the diagnostics report.
     */
    private val connectionLogs = MutableStateFlow<List<String>>(emptyList())
    private val diagnosticStatus = MutableStateFlow<String?>(null)
    private val diagnosticSending = MutableStateFlow(false)
    /**
     * Holds whether a scan is running, its status line and the found endpoints; the UI state reads
     * all three.
     */
    private val adbScan = MutableStateFlow(AdbScanState())
    private val miSound = MutableStateFlow(
        MiSoundState.defaults().let { defaults ->
            val savedBands = loadSavedMiSoundBands()
            // At start the applied bands, beforeBands and afterBands all come from the same stored
            // values.
            defaults.copy(bands = MiSoundBand.defaults(savedBands), beforeBands = savedBands, afterBands = savedBands)
        },
    )
    /**
     * Starts idle with this build's version code and name; checkForUpdates and installUpdate then
     * copy it with their progress fields.
     */
    private val updateStatus = MutableStateFlow(UpdateStatus.idle(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME))
    private val adbLogLines = MutableStateFlow(listOf("Ожидание подключения"))
    private val adbStartupMessage = MutableStateFlow<String?>(null)
    private val adbStartupIsError = MutableStateFlow(false)
    private val adbSocketReady = MutableStateFlow(false)
    private val monitoringRunning = MutableStateFlow(false)
    /**
     * Public log list; addLog writes to connectionLogs, not to this list.
     */
    val logs = MutableStateFlow(listOf("Приложение запущено"))
    /**
     * Launched pairing and scan work captures this value and drops its result if it has changed by
     * the time the work finishes.
     */
    // Connection attempts compare their generation with this value to notice they were superseded.
    private var connectionGeneration = 0
    /**
     * Wall-clock millis of the last connectBox call that passed the cooldown; the starting 0 lets
     * the first attempt through.
     */
    private var lastConnectAttemptAt = 0L

    /**
     * Four flags are grouped first because combine with a typed lambda accepts at most five flows,
     * so the UI state is assembled in nested stages.
     */
    private val busyState = combine(refreshing, connecting, pairing, actionStatus) { activeRefreshing, activeConnecting, activePairing, status ->
        BusyState(activeRefreshing, activeConnecting, activePairing, status)
    }
    /**
     * Second stage: the five core flows, with BusyState's fields spread into the UI state.
     */
    private val monitoringState = combine(
        snapshot,
        connection,
        profiles,
        settings,
        busyState,
    ) { activeSnapshot, activeConnection, savedProfiles, activeSettings, busy ->
        MonitoringUiState(
            snapshot = activeSnapshot,
            connection = activeConnection,
            profiles = savedProfiles,
            settings = activeSettings,
            isRefreshing = busy.isRefreshing,
            isConnecting = busy.isConnecting,
            isPairing = busy.isPairing,
            actionStatus = busy.actionStatus,
        )
    }
    /**
     * Third stage adds update progress, the log and the diagnostics fields by copying the
     * monitoring state.
     */
    private val baseState = combine(
        monitoringState,
        updateStatus,
        connectionLogs,
        diagnosticStatus,
        diagnosticSending,
    ) { activeState, activeUpdate, logs, diagnosticResult, sendingDiagnostic ->
        activeState.copy(updateStatus = activeUpdate, connectionLogs = logs, diagnosticStatus = diagnosticResult, isSendingDiagnostic = sendingDiagnostic)
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream combination alive for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it; MonitoringUiState()
     * is shown until the first combined value arrives.
     */
    val state: StateFlow<MonitoringUiState> = combine(baseState, miSound, adbScan) { activeState, sound, scanState ->
        activeState.copy(
            miSound = sound,
            isScanningAdb = scanState.isScanning,
            adbScanStatus = scanState.status,
            adbScanResults = scanState.results,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MonitoringUiState(),
    )

    /**
     * Runs after all property initialisers above, so settings and every flow already exist when
     * auto-connect starts; the update check runs regardless of connect mode.
     */
    init {
        if (settings.value.connectOnStart) {
            addLog("Автоподключение при запуске включено")
            connectSelectedBox()
        }
        checkForUpdates()
    }

    /**
     * With no selected box, clears connection and snapshot and stops. In ADB mode it scans ports
     * first and lets the scan pick connect candidates; other modes connect directly, subject to
     * the cooldown.
     */
    fun connectSelectedBox() {
        val endpoint = settings.value.selectedBox
        if (endpoint == null) {
            connection.value = DeviceConnection.disconnected()
            snapshot.value = MetricSnapshot.empty()
            actionStatus.value = "Выберите ТВ бокс в настройках"
            addLog("Подключение отменено: ТВ бокс не выбран")
            return
        }
        if (settings.value.connectionMode == ConnectionMode.ADB) {
            scanAdbPorts(connectFirst = true)
        } else {
            connectBox(endpoint)
        }
    }

    /**
     * Bumping the generation first makes every in-flight pairing, scan or connect coroutine
     * discard its result. Those coroutines also skip resetting their own busy flags once
     * superseded, so this method clears the flags itself.
     */
    fun disconnectBox() {
        connectionGeneration += 1
        connecting.value = false
        refreshing.value = false
        pairing.value = false
        adbScan.value = AdbScanState(false, "Отключено")
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        miSound.value = MiSoundState.defaults()
        actionStatus.value = null
        addLog("Отключение запрошено")
        // The repository teardown suspends, so it runs in a coroutine after the in-memory state is
        // already cleared; the connection mode is read when the coroutine runs.
        viewModelScope.launch {
            if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) webOsRepository.disconnect() else repository.disconnect()
            addLog("ADB отключен")
        }
    }

    /**
     * Persists the choice and clears the shown connection, snapshot and equalizer; it reconnects
     * only when connect-on-start is enabled.
     */
    fun selectBox(boxId: String) {
        updateSettings(settings.value.copy(selectedBoxId = boxId))
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        miSound.value = MiSoundState.defaults()
        if (settings.value.connectOnStart) connectSelectedBox()
    }

    fun setConnectOnStart(enabled: Boolean) {
        updateSettings(settings.value.copy(connectOnStart = enabled))
        addLog("Автоподключение: ${if (enabled) "включено" else "выключено"}")
    }

    /**
     * Any manual edit also switches the selection to the manual entry, so the typed address is
     * what the next connect uses.
     */
    fun updateManualAddress(value: String) {
        updateSettings(settings.value.copy(selectedBoxId = AppSettings.MANUAL_BOX_ID, manualAddress = value.trim()))
    }

    fun updateManualPort(value: String) {
        // Keeps digits only and at most five of them, for example "55 5a55" becomes "55555".
        updateSettings(settings.value.copy(selectedBoxId = AppSettings.MANUAL_BOX_ID, manualPort = value.filter { it.isDigit() }.take(5)))
    }

    fun updatePairingPort(value: String) {
        updateSettings(settings.value.copy(selectedBoxId = AppSettings.MANUAL_BOX_ID, pairingPort = value.filter { it.isDigit() }.take(5)))
    }

    /**
     * Up to 8 digits. It is written to settings.value directly rather than through updateSettings,
     * so the code lives only in memory, and loadSettings resets it to empty.
     */
    fun updatePairingCode(value: String) {
        settings.value = settings.value.copy(selectedBoxId = AppSettings.MANUAL_BOX_ID, pairingCode = value.filter { it.isDigit() }.take(8))
    }

    /**
     * Persists the mode and clears the shown connection and snapshot, so the next connect starts
     * fresh for that mode.
     */
    fun setConnectionMode(mode: ConnectionMode) {
        updateSettings(settings.value.copy(connectionMode = mode))
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        addLog("Режим подключения: ${if (mode == ConnectionMode.LG_WEBOS) "LG webOS" else "Android ADB"}")
    }

    /**
     * A kind of "gpu" or "memory" picks that group; any other value, including "cpu", is treated
     * as CPU. The choice is saved first, so it applies at the next collection even when the
     * current snapshot has no reading by that name.
     */
    fun selectTemperatureSensor(kind: String, sensorName: String) {
        updateSettings(
            when (kind) {
                "gpu" -> settings.value.copy(selectedGpuSensor = sensorName)
                "memory" -> settings.value.copy(selectedMemorySensor = sensorName)
                else -> settings.value.copy(selectedCpuSensor = sensorName)
            },
        )
        val source = when (kind) {
            "gpu" -> snapshot.value.temperatures.gpu
            "memory" -> snapshot.value.temperatures.memory
            else -> snapshot.value.temperatures.cpu
        }
        // When the sensor is missing from the current readings, the method returns here and skips
        // the log line; only the persisted choice changes.
        val selected = source.readings.find { it.name == sensorName } ?: return
        // Copies only the matching group, setting its selected name and current value from the
        // chosen reading so the UI updates without a new collection.
        val updatedTemperatures = when (kind) {
            "gpu" -> snapshot.value.temperatures.copy(gpu = source.copy(selectedSensorName = selected.name, currentCelsius = selected.celsius))
            "memory" -> snapshot.value.temperatures.copy(memory = source.copy(selectedSensorName = selected.name, currentCelsius = selected.celsius))
            else -> snapshot.value.temperatures.copy(cpu = source.copy(selectedSensorName = selected.name, currentCelsius = selected.celsius))
        }
        snapshot.value = snapshot.value.copy(temperatures = updatedTemperatures)
        addLog("Температурный датчик: $sensorName")
    }

    /**
     * Inputs are checked in a fixed order: address, then a positive pairing port, then a code of
     * at least 4 digits. The first failing check sets the status and returns, so a three-digit
     * code like "123" is rejected before any network call.
     */
    fun pairSelectedBox() {
        val box = settings.value.selectedBox
        val port = settings.value.pairingPort.toIntOrNull()
        val pairingCode = settings.value.pairingCode.trim()
        when {
            box == null || box.address.isBlank() -> {
                actionStatus.value = "Введите IP ТВ бокса"
                addLog("Pairing отменён: IP пустой")
            }
            port == null || port <= 0 -> {
                actionStatus.value = "Введите pairing-порт"
                addLog("Pairing отменён: pairing-порт пустой")
            }
            pairingCode.length < 4 -> {
                actionStatus.value = "Введите pairing-код"
                addLog("Pairing отменён: pairing-код пустой")
            }
            else -> {
                viewModelScope.launch {
                    // A newer connection attempt makes the result of this one stale.
                    val generation = connectionGeneration
                    pairing.value = true
                    actionStatus.value = "Pairing ${box.address}:$port"
                    addLog("Pairing ${box.address}:$port")
                    // runCatching catches any Throwable from the suspend call, so a failure goes
                    // to onFailure instead of ending the coroutine with an exception.
                    runCatching { repository.pairDevice(box, port, pairingCode) }
                        .onSuccess { ok ->
                            if (generation != connectionGeneration) {
                                addLog("Pairing остановлен")
                            } else if (ok) {
                                actionStatus.value = "Pairing выполнен, сканируем ADB-порты"
                                addLog("Pairing выполнен")
                                // A successful pairing goes straight into a connecting scan. That
                                // scan captures the generation again when its own coroutine
                                // starts.
                                scanAdbPorts(connectFirst = true)
                            } else {
                                // Appends the repository's last ADB error as ": text" only when it
                                // is non-blank, otherwise nothing, giving for example "Pairing не
                                // выполнен: text".
                                val lastError = repository.lastAdbError
                                    ?.takeIf { it.isNotBlank() }
                                    ?.let { ": $it" }
                                    .orEmpty()
                                actionStatus.value = "Pairing не выполнен$lastError"
                                addLog(actionStatus.value ?: "Pairing не выполнен")
                            }
                        }
                        .onFailure {
                            if (generation != connectionGeneration) {
                                addLog("Pairing остановлен")
                            } else {
                                actionStatus.value = "Ошибка pairing: ${it.message ?: it.javaClass.simpleName}"
                                addLog(actionStatus.value ?: "Ошибка pairing")
                            }
                        }
                    // Only a still-current attempt clears the flag; a superseded one leaves it to
                    // disconnectBox, which already reset it.
                    if (generation == connectionGeneration) {
                        pairing.value = false
                    }
                }
            }
        }
    }

    /**
     * Public entry point: it scans and lists results without connecting; the user can then pick
     * one through selectScannedAdb.
     */
    fun scanAdbPorts() = scanAdbPorts(connectFirst = false)

    /**
     * Requires a non-blank address and ADB mode. With connectFirst true, the scan results decide
     * how the connection is made.
     */
    private fun scanAdbPorts(connectFirst: Boolean) {
        val box = settings.value.selectedBox
        when {
            box == null || box.address.isBlank() -> {
                actionStatus.value = "Введите IP ТВ бокса"
                addLog("ADB scan отменён: IP пустой")
            }
            settings.value.connectionMode != ConnectionMode.ADB -> {
                actionStatus.value = "Сканер портов доступен только для Android ADB"
                addLog("ADB scan отменён: выбран не ADB режим")
            }
            else -> {
                viewModelScope.launch {
                    // Captured when the coroutine starts; every later branch compares against it
                    // before touching state.
                    val generation = connectionGeneration
                    adbScan.value = AdbScanState(
                        isScanning = true,
                        status = "Сканируем ${box.address}: mDNS, 5555 и динамические порты",
                    )
                    addLog("ADB scan: ${box.address}")
                    // Non-numeric or empty text gives null. The value goes to the scan and is also
                    // used to drop that port from the connect candidates.
                    val pairingPort = settings.value.pairingPort.toIntOrNull()
                    runCatching { repository.scanAdb(box, pairingPort) }
                        .onSuccess { found ->
                            if (generation != connectionGeneration) {
                                addLog("ADB scan остановлен")
                            } else {
                                adbScan.value = AdbScanState(
                                    isScanning = false,
                                    status = if (found.isEmpty()) "ADB scan: порты не найдены" else "ADB scan: найдено ${found.size}",
                                    results = found,
                                )
                                adbScan.value.status?.let { addLog(it) }
                                // At most 8 endpoints are logged, while all of them stay in the
                                // scan results.
                                found.take(8).forEach { item ->
                                    addLog("ADB найден: ${item.endpoint.adbTarget} (${item.source})")
                                }
                                // Three outcomes when connecting: found candidates are ranked and
                                // tried; results that are all on the pairing port only produce a
                                // message; an empty result falls back to a forced direct connect
                                // to the configured box.
                                if (connectFirst && found.isNotEmpty()) {
                                    val preferred = found.preferredConnectResults(pairingPort)
                                    if (preferred.isNotEmpty()) {
                                        connectScannedCandidates(preferred, generation)
                                    } else {
                                        actionStatus.value = "Pairing выполнен, но connect-порт не найден. Откройте Wireless debugging и нажмите скан."
                                        addLog("После pairing найден только pairing-порт, connect-порт не выбран")
                                    }
                                } else if (connectFirst) {
                                    // Forced, so the cooldown does not swallow the fallback that
                                    // follows a scan.
                                    connectBox(box, force = true)
                                }
                            }
                        }
                        .onFailure {
                            if (generation != connectionGeneration) {
                                addLog("ADB scan остановлен")
                            } else {
                                adbScan.value = AdbScanState(
                                    isScanning = false,
                                    status = "ADB scan ошибка: ${it.message ?: it.javaClass.simpleName}",
                                )
                                adbScan.value.status?.let { addLog(it) }
                                // A failed scan still attempts a forced direct connect when
                                // connectFirst was requested.
                                if (connectFirst) {
                                    connectBox(box, force = true)
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Stores the scanned endpoint as the manual address and port and selects the manual entry,
     * persisting both through updateSettings.
     */
    fun selectScannedAdb(result: AdbScanResult) {
        updateSettings(
            settings.value.copy(
                selectedBoxId = AppSettings.MANUAL_BOX_ID,
                manualAddress = result.endpoint.address,
                manualPort = result.endpoint.port.toString(),
            )
        )
        addLog("Выбран ADB: ${result.endpoint.adbTarget}")
    }

    /**
     * Awaits the key reset before clearing the shown state; the status tells the user that pairing
     * has to be repeated.
     */
    fun resetAdbKey() {
        viewModelScope.launch {
            repository.resetAdbKey()
            connection.value = DeviceConnection.disconnected()
            snapshot.value = MetricSnapshot.empty()
            miSound.value = MiSoundState.defaults()
            actionStatus.value = "ADB-ключ сброшен. Теперь выполните pairing заново."
            addLog("ADB-ключ сброшен, нужен новый pairing")
        }
    }

    /**
     * Non-silent refresh: skips, disconnection and failures are reported in the status and the
     * log.
     */
    fun refresh() {
        refreshInternal(silent = false)
    }

    fun autoRefresh() {
        // Periodic entry point; ADB connections poll temperatures only, other modes do a silent
        // full refresh.
        pollTemperatures()
    }

    // Over ADB only the temperatures are polled; other modes fall back to a silent full refresh.
    private fun pollTemperatures() {
        // Shares the refreshing guard with refreshInternal, so a poll never runs while a full
        // collection holds the flag.
        if (refreshing.value) {
            addLog("Температура пропущена: сбор уже идёт")
            return
        }
        if (!connection.value.isConnected) {
            snapshot.value = MetricSnapshot.empty()
            return
        }
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            refreshInternal(silent = true)
            return
        }
        viewModelScope.launch {
            refreshing.value = true
            try {
                // On success only the temperatures part of the snapshot is replaced; on timeout or
                // error the old values stay and the reason is logged.
                runCatching { withTimeout(TEMPERATURE_TIMEOUT_MS) { refreshTemperatures() } }
                    .onSuccess {
                        snapshot.value = snapshot.value.copy(temperatures = it)
                        addLog("Температура: ${snapshot.value.formatTemperatureLog()}")
                    }
                    .onFailure { addLog("Температура не обновлена: ${it.message ?: it.javaClass.simpleName}") }
            } finally {
                // Runs in finally so the flag is also cleared when the coroutine is cancelled;
                // otherwise every later refresh would be skipped.
                refreshing.value = false
            }
        }
    }

    /**
     * In silent mode, skips and failures leave actionStatus alone and log less, but a successful
     * run still logs the temperature summary.
     */
    private fun refreshInternal(silent: Boolean) {
        if (refreshing.value) {
            if (!silent) {
                addLog("Обновление пропущено: сбор уже идёт")
            }
            return
        }
        if (!connection.value.isConnected) {
            snapshot.value = MetricSnapshot.empty()
            if (!silent) {
                actionStatus.value = "ТВ бокс не подключен"
                addLog("Обновление отменено: ТВ бокс не подключен")
            }
            return
        }
        viewModelScope.launch {
            refreshing.value = true
            if (!silent) {
                addLog("Собираем мониторинг")
            }
            try {
                runCatching { withTimeout(MONITORING_TIMEOUT_MS) { refreshSnapshot() } }
                    .onSuccess {
                    snapshot.value = it
                    actionStatus.value = null
                    if (silent) {
                        addLog("Автообновление: ${it.formatTemperatureLog()}")
                    } else {
                        // Read after the collection finishes; a non-empty list means the snapshot
                        // was stored but some ADB commands failed, and at most 6 of them are
                        // logged.
                        val errors = repository.lastCollectionErrors
                        if (errors.isEmpty()) {
                            addLog("Мониторинг обновлен")
                        } else {
                            addLog("Мониторинг обновлен частично")
                            errors.take(6).forEach { error -> addLog("Команда ADB: $error") }
                        }
                    }
                }
                    .onFailure {
                    if (silent) {
                        addLog("Автообновление не выполнено: ${it.message ?: it.javaClass.simpleName}")
                    } else {
                        actionStatus.value = "Ошибка мониторинга: ${it.message}"
                        addLog("Ошибка мониторинга: ${it.message ?: it.javaClass.simpleName}")
                    }
                }
            } finally {
                refreshing.value = false
            }
        }
    }

    /**
     * Builds a summary such as "CPU 52.3°C, GPU NONE, MEM 48.0°C", with NONE for each missing
     * value.
     */
    private fun MetricSnapshot.formatTemperatureLog(): String {
        return listOf(
            "CPU ${snapshotTemperature(temperatures.cpu.currentCelsius)}",
            "GPU ${snapshotTemperature(temperatures.gpu.currentCelsius)}",
            "MEM ${snapshotTemperature(temperatures.memory.currentCelsius)}",
        ).joinToString(", ")
    }

    private fun MetricSnapshot.snapshotTemperature(value: Float?): String {
        // Locale.US fixes the decimal point whatever the device locale is; 48.04f prints as
        // "48.0°C".
        return if (value == null) "NONE" else "%.1f°C".format(Locale.US, value)
    }

    /**
     * This guard and the ones in the two methods below allow these actions only in ADB mode;
     * runAction then checks the connection.
     */
    fun closeApp(packageName: String) {
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Действие доступно только для Android ADB"
            return
        }
        runAction("Закрываем $packageName") { repository.closeApp(packageName) }
    }

    fun clearMemory() {
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Очистка памяти доступна только для Android ADB"
            return
        }
        runAction("Очищаем оперативную память") { repository.clearMemory() }
    }

    fun clearAppCache() {
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Очистка кеша доступна только для Android ADB"
            return
        }
        runAction("Очищаем кеш приложений") { repository.clearAppCache() }
    }

    fun loadMiSound() {
        loadMiSound(showScalesOnTv = false)
    }

    fun checkMiSoundOnTv() {
        loadMiSound(showScalesOnTv = true)
    }

    /**
     * showScalesOnTv adds a second step that opens and closes the scale menu on the TV after a
     * successful load.
     */
    private fun loadMiSound(showScalesOnTv: Boolean) {
        // Without a connection, no coroutine starts and isBusy is left as it was.
        if (!connection.value.isConnected) {
            val message = "ТВ бокс не подключен"
            miSound.value = miSound.value.copy(supported = false, status = message)
            addLog("MiSound: $message")
            return
        }
        viewModelScope.launch {
            miSound.value = miSound.value.copy(
                status = "Проверяем MiSound",
                isBusy = true,
            )
            addLog("MiSound: проверяем поддержку")
            runCatching {
                // The current bands are passed in while isBusy is already set, so the repository
                // sees the last displayed values.
                repository.loadMiSoundState(miSound.value.bands)
            }.onSuccess { loadedState ->
                val previousState = miSound.value
                // A failed verification is recognised only by this phrase in the loaded status,
                // matched case-insensitively, so the repository's wording drives the branch.
                val verificationFailed = loadedState.status.contains("не отдает", ignoreCase = true)
                val savedBands = loadSavedMiSoundBands()
                // При сбое проверки показываем сохраненные шкалы, иначе прежние,
                // а если их нет — шкалы по умолчанию.
                val displayedBands = when {
                    // Choice order on failure: saved bands when exactly 12 are stored, then the
                    // bands already shown, then the defaults; on success the loaded bands are used
                    // as they are.
                    verificationFailed && savedBands.size == 12 ->
                        MiSoundBand.defaults(savedBands)
                    verificationFailed && previousState.bands.isNotEmpty() ->
                        previousState.bands
                    verificationFailed -> MiSoundBand.defaults()
                    else -> loadedState.bands
                }
                // Plain integer levels of the shown bands, used for both before and after when
                // verification failed, so the comparison shows no change.
                val displayedTabletBands = displayedBands.map(MiSoundBand::value)
                miSound.value = loadedState.copy(
                    // При сбое проверки оставляем прежний переключатель и
                    // показываем отображаемые шкалы вместо прочитанных.
                    enabled = if (verificationFailed) previousState.enabled else loadedState.enabled,
                    bands = displayedBands,
                    beforeBands = if (verificationFailed) {
                        displayedTabletBands
                    } else {
                        loadedState.beforeBands
                    },
                    afterBands = if (verificationFailed) {
                        displayedTabletBands
                    } else {
                        // Keeps the previous afterBands, the last applied values, when present and
                        // uses the loaded ones only when nothing was recorded.
                        previousState.afterBands.ifEmpty { loadedState.afterBands }
                    },
                    isBusy = false,
                )
                addLog(loadedState.status)
                // Runs only if the load marked MiSound as supported; the nested runCatching resets
                // isBusy in both of its branches.
                if (showScalesOnTv && miSound.value.supported) {
                    miSound.value = miSound.value.copy(
                        status = "Открываем меню шкал MiSound на ТВ",
                        isBusy = true,
                    )
                    addLog("MiSound: открываем меню шкал на ТВ")
                    runCatching {
                        repository.showMiSoundScalesOnTv()
                    }.onSuccess {
                        miSound.value = miSound.value.copy(
                            status = "Меню шкал MiSound открыто и закрыто",
                            isBusy = false,
                        )
                        addLog("MiSound: меню шкал открыто и закрыто")
                    }.onFailure { error ->
                        miSound.value = miSound.value.copy(
                            status = "Ошибка показа шкал: ${error.message ?: error.javaClass.simpleName}",
                            isBusy = false,
                        )
                        addLog(miSound.value.status)
                    }
                }
            }.onFailure { error ->
                // Ошибка проверки не стирает последнюю подтвержденную шкалу.
                miSound.value = miSound.value.copy(
                    status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                    isBusy = false,
                )
                addLog(miSound.value.status)
            }
        }
    }

    /**
     * Without a connection this delegates to loadMiSound, which only marks MiSound unsupported.
     * Otherwise the switch is shown at the requested value before the repository call returns.
     */
    fun setMiSoundEnabled(enabled: Boolean) {
        if (!connection.value.isConnected) {
            loadMiSound()
            return
        }
        viewModelScope.launch {
            miSound.value = miSound.value.copy(
                    enabled = enabled,
                    status = "Переключаем MiSound",
                    isBusy = true
            )
            runCatching {
                repository.setMiSoundEnabled(enabled)
            }.onSuccess {
                // On success the current bands are persisted and become afterBands, so later
                // before/after comparisons start from them.
                saveMiSoundBands(miSound.value.bands.map { it.value })
                miSound.value = miSound.value.copy(
                        supported = true,
                        enabled = enabled,
                        afterBands = miSound.value.bands.map { it.value },
                        status = "MiSound ${if (enabled) "включен" else "выключен"}",
                        isBusy = false
                )
                addLog(miSound.value.status)
            }.onFailure { error ->
                miSound.value = miSound.value.copy(
                        status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                        isBusy = false
                )
                addLog(miSound.value.status)
            }
        }
    }

    /**
     * Edits the shown bands only; nothing is sent until applyMiSoundBands. An out-of-range index
     * is ignored, and values are clamped, so 130 becomes 100 and -5 becomes 0.
     */
    fun updateMiSoundBand(index: Int, value: Int) {
        val updated = miSound.value.bands.toMutableList()
        if (index !in updated.indices) return
        updated[index] = updated[index].copy(value = value.coerceIn(0, 100))
        miSound.value = miSound.value.copy(
                supported = true,
                bands = updated,
                status = "Эквалайзер изменен, нажмите применить"
        )
    }

    /**
     * Without a connection this falls back to loadMiSound and the edited bands stay on screen.
     * Otherwise it records the last applied bands as "before", sends the current ones and, on
     * success, stores them as "after" and in preferences.
     */
    fun applyMiSoundBands() {
        if (!connection.value.isConnected) {
            loadMiSound()
            return
        }
        viewModelScope.launch {
            // Bands last applied on the device, kept as the "before" snapshot while sending.
            val previousApplied = miSound.value.afterBands.ifEmpty { MiSoundBand.defaultValues() }
            miSound.value = miSound.value.copy(
                    beforeBands = previousApplied,
                    status = "Отправляем эквалайзер",
                    isBusy = true
            )
            runCatching {
                repository.applyMiSoundBands(miSound.value.bands)
            }.onSuccess {
                val bands = miSound.value.bands.map { it.value }
                saveMiSoundBands(bands)
                miSound.value = miSound.value.copy(
                        supported = true,
                        enabled = true,
                        afterBands = bands,
                        status = "Эквалайзер отправлен в MiSound",
                        isBusy = false
                )
                addLog("MiSound: эквалайзер отправлен")
            }.onFailure { error ->
                miSound.value = miSound.value.copy(
                        beforeBands = miSound.value.afterBands.ifEmpty { MiSoundBand.defaultValues() },
                        status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                        isBusy = false
                )
                addLog(miSound.value.status)
            }
        }
    }

    /**
     * Each preset lists 12 levels; an unknown name gives 12 flat values of 50. The chosen bands
     * are shown, then sent right away through applyMiSoundBands.
     */
    fun applyMiSoundPreset(preset: String) {
        val values = when (preset) {
            "bass" -> listOf(68, 66, 62, 56, 52, 50, 48, 48, 50, 50, 50, 50)
            "speech" -> listOf(45, 46, 48, 52, 54, 58, 62, 63, 60, 58, 55, 52)
            "clarity" -> listOf(45, 46, 48, 50, 52, 55, 58, 62, 66, 68, 70, 70)
            else -> List(12) { 50 }
        }
        miSound.value = miSound.value.copy(
                supported = true,
                bands = MiSoundBand.defaults(values),
                status = "Пресет выбран, отправляем"
        )
        applyMiSoundBands()
    }

    /**
     * Each webOS control checks the mode and connection with isWebOsConnected and then runs
     * through runWebOsAction, which refreshes the snapshot afterwards.
     */
    fun sendWebOsButton(button: String) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG пульт: $button") {
            webOsRepository.sendButton(button)
        }
    }

    fun moveWebOsPointer(dx: Int, dy: Int) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG мышь: dx=$dx dy=$dy") {
            webOsRepository.movePointer(dx, dy)
        }
    }

    fun clickWebOsPointer() {
        if (!isWebOsConnected()) return
        runWebOsAction("LG мышь: click") {
            webOsRepository.clickPointer()
        }
    }

    fun setWebOsMute(mute: Boolean) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG mute: $mute") {
            webOsRepository.setMute(mute)
        }
    }

    fun setWebOsVolume(volume: Int) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG громкость: $volume") {
            webOsRepository.setVolume(volume)
        }
    }

    /**
     * Zero counts as "up": any direction >= 0 sends volume up, and only negative values send
     * volume down.
     */
    fun changeWebOsVolume(direction: Int) {
        if (!isWebOsConnected()) return
        runWebOsAction(if (direction >= 0) "LG громкость +" else "LG громкость -") {
            if (direction >= 0) webOsRepository.volumeUp() else webOsRepository.volumeDown()
        }
    }

    fun launchWebOsApp(appId: String) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG запуск: $appId") {
            webOsRepository.launchApp(appId)
        }
    }

    /**
     * Also called from init. error is cleared at the start, so a stale message does not outlive a
     * new check; on failure the previous updateInfo is kept.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            updateStatus.value = updateStatus.value.copy(
                isChecking = true,
                error = null,
            )
            runCatching {
                updateRepository.checkForUpdate()
            }.onSuccess { info ->
                updateStatus.value = updateStatus.value.copy(
                    isChecking = false,
                    updateInfo = info,
                    error = null,
                )
            }.onFailure { error ->
                updateStatus.value = updateStatus.value.copy(
                    isChecking = false,
                    error = error.message ?: "Не удалось проверить обновление",
                )
            }
        }
    }

    /**
     * Does nothing until a check has produced updateInfo. The last expression of the runCatching
     * block, the installer message, becomes the status on success.
     */
    fun installUpdate() {
        val info = updateStatus.value.updateInfo ?: return
        viewModelScope.launch {
            updateStatus.value = updateStatus.value.copy(
                isDownloading = true,
                error = null,
                installStatus = "Скачиваем APK обновления",
            )
            runCatching {
                val app = getApplication<Application>()
                // Without the install permission the user is sent to the system settings first.
                if (!app.packageManager.canRequestPackageInstalls()) {
                    openUnknownSourcesSettings(app)
                    error("Разрешите установку из этого источника и нажмите установку обновления снова")
                }
                val apk = updateRepository.downloadApk(app, info)
                // The authority has to equal packageName plus ".fileprovider"; the installer gets
                // a content URI instead of a file path.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is needed because the activity is started from the Application
                    // context; the read grant lets the installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                app.startActivity(intent)
                "Открыт системный установщик"
            }.onSuccess { message ->
                updateStatus.value = updateStatus.value.copy(
                    isDownloading = false,
                    installStatus = message,
                    error = null,
                )
            }.onFailure { error ->
                updateStatus.value = updateStatus.value.copy(
                    isDownloading = false,
                    installStatus = null,
                    error = error.message ?: "Не удалось установить обновление",
                )
            }
        }
    }

    /**
     * The cooldown timestamp is updated before the blank-address check, so a rejected blank
     * attempt still starts a new 3-second window for unforced calls.
     */
    private fun connectBox(box: TvBoxEndpoint, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastConnectAttemptAt < CONNECT_COOLDOWN_MS) {
            addLog("Подключение пропущено: слишком частые попытки")
            return
        }
        lastConnectAttemptAt = now

        if (box.address.isBlank()) {
            connection.value = DeviceConnection("Введите IP ТВ бокса", "", false)
            snapshot.value = MetricSnapshot.empty()
            addLog("Подключение отменено: IP пустой")
            return
        }

        // The generation is read when the coroutine is launched. A disconnect increments it
        // afterwards.
        viewModelScope.launch { connectBoxInternal(box, connectionGeneration) }
    }
    private fun connectActiveBox(force: Boolean = false) {
        // With no selected box, a blank TvBoxEndpoint is used. Its blank address then ends in the
        // "empty IP" branch.
        val box = settings.value.selectedBox ?: TvBoxEndpoint("", "", "")
        connectBox(box, force)
}

    /**
     * runAction checks the connection, runs the collection as its action and then stores a
     * collected snapshot.
     */
    fun refreshNow() {
        runAction("Обновляю") { collectSnapshot() }
    }

    /**
     * The report is built inside runCatching, so an exception while building it is shown like a
     * send failure. The value returned by send is logged as where the report went.
     */
    fun sendDiagnostics() {
        viewModelScope.launch {
            diagnosticSending.value = true
            diagnosticStatus.value = "Отправляем диагностику"
            addLog("Отправка диагностики")
            runCatching {
                val report = buildDiagnosticsReport()
                diagnosticsRepository.send(report)
            }.onSuccess { savedTo ->
                diagnosticStatus.value = "Диагностика отправлена"
                addLog("Диагностика отправлена: $savedTo")
            }.onFailure { error ->
                diagnosticStatus.value = "Ошибка отправки диагностики: ${error.message}"
                addLog("Ошибка диагностики: ${error.message ?: error.javaClass.simpleName}")
            }
            // Reached after either branch, so the sending flag is always cleared once the attempt
            // ends.
            diagnosticSending.value = false
        }
    }

    /**
     * Refuses and clears the snapshot when disconnected. Otherwise it runs the action, then
     * collects a fresh snapshot; a throw from either is logged as the action's error, and
     * actionStatus is cleared in both outcomes.
     */
    private fun runAction(status: String, action: suspend () -> Unit) {
        if (!connection.value.isConnected) {
            actionStatus.value = "ТВ бокс не подключен"
            snapshot.value = MetricSnapshot.empty()
            addLog("$status отменено: ТВ бокс не подключен")
            return
        }

        viewModelScope.launch {
            actionStatus.value = status
            addLog(status)
            runCatching {
                action()
                collectSnapshot()
            }
                .onSuccess {
                    snapshot.value = it
                    if (repository.lastCollectionErrors.isEmpty()) {
                        addLog("$status: готово")
                    } else {
                        addLog("$status: готово, мониторинг частично")
                        // At most 6 collection errors are logged, which keeps one partial refresh
                        // from filling the 40-entry log.
                        repository.lastCollectionErrors.take(6).forEach { error -> addLog("Команда ADB: $error") }
                    }
                }
                .onFailure { addLog("$status: ошибка ${it.message ?: it.javaClass.simpleName}") }
            actionStatus.value = null
        }
    }

    /**
     * Requires both the webOS mode and a live connection; on refusal it sets the status and logs,
     * so callers only need to return.
     */
    private fun isWebOsConnected(): Boolean {
        if (settings.value.connectionMode == ConnectionMode.LG_WEBOS && connection.value.isConnected) return true
        actionStatus.value = "LG webOS не подключен"
        addLog("LG webOS действие отменено: телевизор не подключен")
        return false
    }

    /**
     * Checks no connection itself, so callers go through isWebOsConnected first. The snapshot
     * taken after the action replaces the shown one, and actionStatus stays set to the error text
     * on failure.
     */
    private fun runWebOsAction(status: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            actionStatus.value = status
            addLog(status)
            runCatching {
                action()
                webOsRepository.collectSnapshot()
            }.onSuccess {
                snapshot.value = it
                actionStatus.value = null
                addLog("$status: готово")
            }.onFailure {
                actionStatus.value = "Ошибка LG webOS: ${it.message ?: it.javaClass.simpleName}"
                addLog(actionStatus.value ?: "Ошибка LG webOS")
            }
        }
    }

    /**
     * After the action, monitor starts a separate runAction coroutine; this coroutine does not
     * wait for it, so "готово" may be logged before that refresh ends.
     */
    private fun runSupportAction(status: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            actionStatus.value = status
            addLog(status)
            runCatching {
                action()
                monitor()
            }.onSuccess { addLog("$status: готово") }
                .onFailure { addLog("$status: ошибка ${it.message ?: it.javaClass.simpleName}") }
            actionStatus.value = null
        }
    }

    private fun monitor() {
        runAction("Обновляю") { collectSnapshot() }
    }

    /**
     * Tries candidates in the given order and stops at the first that connects, which is then
     * saved as the manual endpoint. The generation is checked before each try, so a disconnect
     * stops the loop between candidates.
     */
    private suspend fun connectScannedCandidates(results: List<AdbScanResult>, generation: Int) {
        for (result in results) {
            if (generation != connectionGeneration) {
                addLog("Подключение остановлено")
                return
            }
            val box = result.endpoint
            if (connectBoxInternal(box, generation)) {
                selectScannedAdb(result)
                return
            }
            addLog("ADB порт не подошёл: ${result.endpoint.adbTarget}")
        }
        actionStatus.value = "ADB найден по TCP, но ни один connect-порт не принял ключ. Повторите pairing-код."
    }

    /**
     * Returns true only when the link is up and the first snapshot was collected; every failure
     * path clears the snapshot and equalizer and returns false.
     */
    private suspend fun connectBoxInternal(
        box: TvBoxEndpoint,
        generation: Int,
    ): Boolean {
        if (generation != connectionGeneration) return false
        connecting.value = true
        actionStatus.value = "Подключаем ${box.adbTarget}"
        addLog("Подключаем ${box.adbTarget}")
        val result = runCatching {
            val connected = if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) {
                webOsRepository.connect(box)
            } else {
                repository.detectConnection(box)
            }
            // Superseded while connecting: the link that was just opened is torn down, and false
            // is returned without touching the shown state.
            if (generation != connectionGeneration) {
                runCatching {
                    if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) {
                        webOsRepository.disconnect()
                    } else {
                        repository.disconnect()
                    }
                }
                return@runCatching false
            }
            connection.value = connected
            if (!connected.isConnected) {
                snapshot.value = MetricSnapshot.empty()
                miSound.value = MiSoundState.defaults()
                actionStatus.value = connected.status
                addLog(connected.status)
                return@runCatching false
            }

            addLog("${if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) "LG webOS" else "ADB"} подключен: ${box.address}")
            // If this first collection throws, getOrElse marks the connection as failed, even
            // though the link itself was opened.
            snapshot.value = collectSnapshot()
            // loadMiSound launches its own coroutine, so the equalizer check continues after this
            // method returns.
            if (settings.value.connectionMode == ConnectionMode.ADB) loadMiSound()
            actionStatus.value = null
            if (repository.lastCollectionErrors.isEmpty()) {
                addLog("Первичный мониторинг собран")
            } else {
                addLog("Первичный мониторинг собран частично")
                repository.lastCollectionErrors.take(6).forEach { addLog("Команда ADB: $it") }
            }
            true
        }.getOrElse { error ->
            connection.value = DeviceConnection(
                status = "Ошибка подключения: ${error.message ?: error.javaClass.simpleName}",
                endpoint = box.adbTarget,
                isConnected = false,
            )
            snapshot.value = MetricSnapshot.empty()
            miSound.value = MiSoundState.defaults()
            actionStatus.value = connection.value.status
            addLog(connection.value.status)
            false
        }
        // Only the current attempt clears the flag; a superseded one leaves it to whatever
        // replaced it.
        if (generation == connectionGeneration) connecting.value = false
        return result
    }

    private fun openUnknownSourcesSettings(context: Application) {
        // The "package:" URI opens this app's own entry in the unknown-sources settings.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Prepends a timestamped line and keeps the newest 40, so with 40 entries the oldest one is
     * dropped.
     */
    private fun addLog(message: String) {
        val line = "${timeStamp()}  $message"
        connectionLogs.value = (listOf(line) + connectionLogs.value).take(40)
    }

    /**
     * The selected sensor names are passed so the ADB repository can choose which readings fill
     * each group; webOS collection takes no sensor choice.
     */
    internal suspend fun collectSnapshot(): MetricSnapshot {
        val result = if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) {
            webOsRepository.collectSnapshot()
        } else {
            repository.collectSnapshot(
                settings.value.selectedCpuSensor,
                settings.value.selectedGpuSensor,
                settings.value.selectedMemorySensor
            )
        }
        if (connection.value.isConnected) {
            rememberConnectedBox()
        }
        return result
    }

    /**
     * Adds the connected box to savedBoxes unless one with the same adbTarget exists. The id is
     * built from address and port, for example address A and port P give "box-A-P". The list lives
     * only in memory, because saveSettings writes no savedBoxes entry.
     */
    private fun rememberConnectedBox() {
        val connectedBox = settings.value.selectedBox ?: return
        if (connectedBox.address.isBlank()) return
        val alreadyExists = settings.value.savedBoxes.any { it.adbTarget == connectedBox.adbTarget }
        if (alreadyExists) return

        val remembered = connectedBox.copy(
            id = "box-${connectedBox.address}-${connectedBox.port}",
            title = "Ранее подключенный ${connectedBox.adbTarget}"
        )
        settings.value = settings.value.copy(savedBoxes = settings.value.savedBoxes + remembered)
    }

    /**
     * Reads each flow once at the start, so the report reflects a single moment. The pairing code
     * is reported only as its length, and running apps are capped at 60.
     */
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
                    .put("versionName", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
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
     * Local time, 24-hour clock, with a new formatter for each call.
     */
    private fun timeStamp(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    // Sorts connect candidates by preference and drops those on the pairing port.
    private fun List<AdbScanResult>.preferredConnectResults(
        pairingPort: Int?
    ): List<AdbScanResult> {
        // Ranking: "ADB connect" sources first, then ports other than the pairing port, then port
        // 5555 before other ports, since false sorts before true. Example with pairing port 37000:
        // [other source on 37000, other source on 5555, "ADB connect" on 41000] sorts to 41000,
        // 5555, 37000, and the filter then drops 37000.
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

    /**
     * The pairing code always starts empty. The mode name goes through valueOf inside runCatching,
     * so an unknown or empty stored value falls back to the default mode.
     */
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
                ConnectionMode.valueOf(
                    appPrefs.getString("connection_mode", defaults.connectionMode.name).orEmpty()
                )
            }.getOrDefault(defaults.connectionMode),
            selectedCpuSensor = appPrefs.getString("selected_cpu_sensor", defaults.selectedCpuSensor),
            selectedGpuSensor = appPrefs.getString("selected_gpu_sensor", defaults.selectedGpuSensor),
            selectedMemorySensor = appPrefs.getString("selected_memory_sensor", defaults.selectedMemorySensor)
        )
    }

    /**
     * Updates memory first so collectors see the change at once; apply() then writes preferences
     * asynchronously.
     */
    private fun updateSettings(value: AppSettings) {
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

    /**
     * Non-numeric items are dropped and the rest clamped to 0..100; only exactly 12 usable values
     * count. "50,x,60" gives two values and falls back to the defaults, while 14 values keep the
     * first 12.
     */
    private fun loadSavedMiSoundBands(): List<Int> {
        val raw = appPrefs.getString("mi_sound_bands", null)
        if (raw != null) {
            val saved = raw
                .split(',')
                .mapNotNull { it.trim().toIntOrNull()?.coerceIn(0, 100) }
                .take(12)
            if (saved.size == 12) return saved
        }
        return MiSoundBand.defaultValues()
    }

    private fun saveMiSoundBands(values: List<Int>) {
        val normalized = values.take(12).map { it.coerceIn(0, 100) }
        // Nothing is stored unless exactly 12 values remain, so a partial list never overwrites
        // the saved bands.
        if (normalized.size != 12) return

        appPrefs.edit()
            .putString("mi_sound_bands", normalized.joinToString(","))
            .apply()
    }
}

/**
 * A closed set of four states, so a when over it needs no else branch; only Error carries data,
 * its message.
 */
sealed interface TvPowerState {
    data object Checking : TvPowerState
    data object Off : TvPowerState
    data object On : TvPowerState
    data class Error(val message: String) : TvPowerState
}
