package com.draradex.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MonitoringRepository(AdbClient(application))
    private val webOsRepository = WebOsRepository(application)
    private val adbLogLines = MutableStateFlow(listOf("Ожидание подключения"))
    private val adbStartupMessage = MutableStateFlow<String?>(null)
    private val adbStartupIsError = MutableStateFlow(false)
    private val adbSocketReady = MutableStateFlow(false)
    private val monitoringRunning = MutableStateFlow(false)
    private val miSound = MutableStateFlow(MiSoundState())
    private val connection = MutableStateFlow(DeviceConnection())

    fun setMiSoundEnabled(enabled: Boolean) {
        // Without a connection nothing is sent; the MiSound state is reloaded instead and the
        // requested value is dropped.
        if (!connection.value.isConnected) {
            loadMiSound()
            return
        }
        viewModelScope.launch {
            miSound.value = miSound.value.copy(
                    enabled = enabled,
                    status = "Переключаем MiSound",
                    hasPendingChanges = true
            )
            runCatching {
                repository.setMiSoundEnabled(enabled)
            }.onSuccess {
                saveMiSoundBands(miSound.value.bands.map { it.value })
                // A successful toggle also records the current sliders as the applied "after"
                // bands.
                miSound.value = miSound.value.copy(
                        isAvailable = true,
                        enabled = enabled,
                        afterBands = miSound.value.bands.map { it.value },
                        status = "MiSound ${if (enabled) "включен" else "выключен"}",
                        hasPendingChanges = false
                )
                addLog(miSound.value.status)
            }.onFailure { error ->
                miSound.value = miSound.value.copy(
                        status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                        hasPendingChanges = false
                )
                addLog(miSound.value.status)
            }
        }
    }

    fun updateMiSoundBand(index: Int, value: Int) {
        val updated = miSound.value.bands.toMutableList()
        if (index !in updated.indices) return
        // Values are clamped to 0..100, so 130 is stored as 100; an index outside the list is
        // ignored.
        updated[index] = updated[index].copy(value = value.coerceIn(0, 100))
        miSound.value = miSound.value.copy(
                isAvailable = true,
                bands = updated,
                status = "Эквалайзер изменен, нажмите применить"
        )
    }

    fun applyMiSoundBands() {
        // Edits stay local until this call; when disconnected they are kept and the state is
        // reloaded instead.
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
                    hasPendingChanges = true
            )
            runCatching {
                repository.applyMiSoundBands(miSound.value.bands)
            }.onSuccess {
                val bands = miSound.value.bands.map { it.value }
                saveMiSoundBands(bands)
                miSound.value = miSound.value.copy(
                        isAvailable = true,
                        enabled = true,
                        afterBands = bands,
                        status = "Эквалайзер отправлен в MiSound",
                        hasPendingChanges = false
                )
                addLog("MiSound: эквалайзер отправлен")
            }.onFailure { error ->
                miSound.value = miSound.value.copy(
                        beforeBands = miSound.value.afterBands.ifEmpty { MiSoundBand.defaultValues() },
                        status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                        hasPendingChanges = false
                )
                addLog(miSound.value.status)
            }
        }
    }

    fun applyMiSoundPreset(preset: String) {
        // Any unknown preset name gives a flat curve of 12 bands at 50.
        val values = when (preset) {
            "bass" -> listOf(68, 66, 62, 56, 52, 50, 48, 48, 50, 50, 50, 50)
            "speech" -> listOf(45, 46, 48, 52, 54, 58, 62, 63, 60, 58, 55, 52)
            "clarity" -> listOf(45, 46, 48, 50, 52, 55, 58, 62, 66, 68, 70, 70)
            else -> List(12) { 50 }
        }
        miSound.value = miSound.value.copy(
                isAvailable = true,
                bands = MiSoundBand.defaults(values),
                status = "Пресет выбран, отправляем"
        )
        // The preset is sent immediately; if disconnected, this only triggers a reload.
        applyMiSoundBands()
    }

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

    private fun updateSample(
        cpu: Double,
        cpuGhz: Double,
        memory: MemorySnapshot,
        storage: StorageSnapshot?,
        network: NetworkSnapshot?,
        thermal: ThermalSnapshot?,
        processCount: Int,
        readAtMillis: Long,
        isActive: Boolean,
        status: String
    ) {
        // A new formatter per call means no SimpleDateFormat instance is shared, since that class
        // is not thread-safe.
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val point = HistoryPoint(
            time = formatter.format(readAtMillis),
            cpuUsage = cpu,
            memoryUsage = memory.usagePercent,
            networkKbps = network?.mbps?.times(125.0),
            temperature = thermal?.primaryCelsius
        )
        _state.update { current ->
            current.copy(
                snapshot = MetricsSnapshot(
                    cpuUsagePercent = cpu,
                    cpuFrequencyGhz = cpuGhz,
                    memory = memory,
                    storage = storage,
                    network = network,
                    thermal = thermal,
                    processCount = processCount,
                    collectedAtMillis = readAtMillis,
                    isDemo = current.demoMode
                ),
                history = (current.history + point).takeLast(60),
                isConnected = isActive,
                statusMessage = status
            )
        }
    }

    private fun addLog(message: String) {
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        _state.update { current ->
            val line = "${formatter.format(System.currentTimeMillis())} $message"
            // The log keeps only the newest 14 lines.
            current.copy(logLines = (current.logLines + line).takeLast(14))
        }
    }

    private fun isWebOsConnected(): Boolean {
        // Only the On power state allows commands; Checking, Off and Error drop them without a log
        // line.
        return _state.value.tvPower == TvPowerState.On
    }

    private fun runWebOsAction(logPrefix: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching {
                action()
                // The log line is written only after the action completes, so a failed call logs
                // just the error.
                addLog(logPrefix)
            }.onFailure { error ->
                addLog("Ошибка LG: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }
}

/**
 * Power state of the LG TV; Error carries a message for display.
 */
sealed interface TvPowerState {
    data object Checking : TvPowerState
    data object Off : TvPowerState
    data object On : TvPowerState
    data class Error(val message: String) : TvPowerState
}
