package com.draradex.companion

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.adb.LibAdbClient
import com.draradex.companion.data.DiagnosticsRepository
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.UpdateRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.HardwareProfile
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import com.draradex.companion.domain.UpdateStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MonitoringRepository(LibAdbClient(application))
    private val webOsRepository = WebOsRepository(application)
    private val updateRepository = UpdateRepository()
    private val diagnosticsRepository = DiagnosticsRepository()
    /**
     * Must stay above settings and miSound, because their initializers read preferences and
     * property initializers run top to bottom.
     */
    private val appPrefs = application.getSharedPreferences("tvbox_companion_state", Context.MODE_PRIVATE)
    private val snapshot = MutableStateFlow(MetricSnapshot.empty())
    private val connection = MutableStateFlow(DeviceConnection.disconnected())
    private val profiles = MutableStateFlow(HardwareProfile.seedProfiles())
    private val settings = MutableStateFlow(loadSettings())
    private val refreshing = MutableStateFlow(false)
    private val connecting = MutableStateFlow(false)
    private val pairing = MutableStateFlow(false)
    private val actionStatus = MutableStateFlow<String?>(null)
    private val connectionLogs = MutableStateFlow<List<String>>(emptyList())
    private val diagnosticStatus = MutableStateFlow<String?>(null)
    private val diagnosticSending = MutableStateFlow(false)
    private val adbScan = MutableStateFlow(AdbScanState())
    private val miSound = MutableStateFlow(
        MiSoundState.defaults().let { defaults ->
            val savedBands = loadSavedMiSoundBands()
            // At start the applied bands, savedBands and lastBands all come from the same stored
            // values.
            defaults.copy(bands = MiSoundBand.defaults(savedBands), savedBands = savedBands, lastBands = savedBands)
        },
    )
    private val updateStatus = MutableStateFlow(UpdateStatus.idle(38, "0.1.37"))
    private var connectionGeneration = 0
    private var lastConnectAttemptAt = 0L

    /**
     * The typed combine overloads in kotlinx.coroutines take at most five flows, so the state is
     * built in nested stages that each merge five or fewer.
     */
    private val busyState = combine(refreshing, connecting, pairing, actionStatus) { activeRefreshing, activeConnecting, activePairing, status ->
        BusyState(activeRefreshing, activeConnecting, activePairing, status)
    }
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
            selectedBox = activeSettings.selectedBox,
            settings = activeSettings,
            isRefreshing = busy.isRefreshing,
            isConnecting = busy.isConnecting,
            isPairing = busy.isPairing,
            actionStatus = busy.actionStatus,
        )
    }
    private val baseState = combine(
        monitoringState,
        updateStatus,
        connectionLogs,
        diagnosticStatus,
        diagnosticSending,
    ) { activeState, activeUpdate, logs, diagnosticResult, sendingDiagnostic ->
        activeState.copy(updateStatus = activeUpdate, connectionLogs = logs, diagnosticStatus = diagnosticResult, isSendingDiagnostic = sendingDiagnostic)
    }

    val state: StateFlow<MonitoringUiState> = combine(baseState, miSound, adbScan) { activeState, sound, scanState ->
        activeState.copy(
            miSound = sound,
            adbScan = scanState,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = MonitoringUiState(),
    )

    init {
        if (settings.value.connectOnStart) {
            addLog("Автоподключение при запуске включено")
            connectSelectedBox()
        }
        checkForUpdates()
    }

    fun connectSelectedBox() {
        val endpoint = settings.value.selectedBox
        // With no selected box, stale connection and metric data are cleared rather than left
        // showing the previous device.
        if (endpoint == null) {
            connection.value = DeviceConnection.disconnected()
            snapshot.value = MetricSnapshot.empty()
            actionStatus.value = "Выберите ТВ бокс в настройках"
            addLog("Подключение отменено: ТВ бокс не выбран")
            return
        }
        if (settings.value.connectionMode == ConnectionMode.ADB) {
            // ADB mode scans ports first and connects to the first one found, instead of dialing
            // the endpoint directly.
            scanAdbPorts(connectFirst = true)
        } else {
            connectBox(endpoint)
        }
    }

    fun disconnectBox() {
        // Advancing the counter makes any generation value captured before this disconnect stale.
        connectionGeneration += 1
        // Local state is reset synchronously, before the suspending disconnect below, so the UI
        // drops to disconnected at once.
        connecting.value = false
        refreshing.value = false
        pairing.value = false
        adbScan.value = AdbScanState(false, "Отключено")
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        miSound.value = MiSoundState.defaults()
        actionStatus.value = null
        addLog("Отключение запрошено")
        viewModelScope.launch {
            // The repository is chosen by the connection mode at the moment the coroutine runs.
            if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) webOsRepository.disconnect() else repository.disconnect()
            addLog("ADB отключен")
        }
    }

    fun selectBox(boxId: String) {
        updateSettings(settings.value.copy(selectedBoxId = boxId))
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        miSound.value = MiSoundState.defaults()
        // A new selection reconnects immediately only when auto-connect is enabled.
        if (settings.value.connectOnStart) connectSelectedBox()
    }

    fun setConnectOnStart(enabled: Boolean) {
        updateSettings(settings.value.copy(connectOnStart = enabled))
        addLog("Автоподключение: ${if (enabled) "включено" else "выключено"}")
    }

    fun updateManualAddress(value: String) {
        // Editing any manual field switches the selection to the manual entry.
        updateSettings(settings.value.copy(selectedBoxId = "manual-tvbox", manualHost = value.trim()))
    }

    fun updateManualPort(value: String) {
        // Keeps at most five digits with other characters dropped, so " 55:55 " becomes "5555".
        updateSettings(settings.value.copy(selectedBoxId = "manual-tvbox", manualPort = value.filter { it.isDigit() }.take(5)))
    }

    fun updatePairingPort(value: String) {
        updateSettings(settings.value.copy(selectedBoxId = "manual-tvbox", pairingPort = value.filter { it.isDigit() }.take(5)))
    }

    fun updatePairingCode(value: String) {
        // Unlike the other manual fields, this writes settings.value directly rather than going
        // through updateSettings.
        settings.value = settings.value.copy(selectedBoxId = "manual-tvbox", pairingCode = value.filter { it.isDigit() }.take(8))
    }

    fun setConnectionMode(mode: ConnectionMode) {
        updateSettings(settings.value.copy(connectionMode = mode))
        connection.value = DeviceConnection.disconnected()
        snapshot.value = MetricSnapshot.empty()
        addLog("Режим подключения: ${if (mode == ConnectionMode.LG_WEBOS) "LG webOS" else "Android ADB"}")
    }

    fun selectTemperatureSensor(kind: String, sensorName: String) {
        // Any kind other than "gpu" or "memory" is treated as the CPU sensor.
        updateSettings(
            when (kind) {
                "gpu" -> settings.value.copy(gpuSensor = sensorName)
                "memory" -> settings.value.copy(memorySensor = sensorName)
                else -> settings.value.copy(cpuSensor = sensorName)
            },
        )
        val source = when (kind) {
            "gpu" -> snapshot.value.temperatures.gpu
            "memory" -> snapshot.value.temperatures.memory
            else -> snapshot.value.temperatures.cpu
        }
        // The choice is saved even when the sensor is absent from the current readings. In that
        // case the snapshot keeps its old value and nothing is logged.
        val selected = source.readings.find { it.name == sensorName } ?: return
        val updatedTemperatures = when (kind) {
            "gpu" -> snapshot.value.temperatures.copy(gpu = source.copy(name = selected.name, celsius = selected.celsius))
            "memory" -> snapshot.value.temperatures.copy(memory = source.copy(name = selected.name, celsius = selected.celsius))
            else -> snapshot.value.temperatures.copy(cpu = source.copy(name = selected.name, celsius = selected.celsius))
        }
        snapshot.value = snapshot.value.copy(temperatures = updatedTemperatures)
        addLog("Температурный датчик: $sensorName")
    }

}
