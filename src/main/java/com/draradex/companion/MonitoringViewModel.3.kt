package com.draradex.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundState
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MonitoringRepository(
        context = application,
        cpuTemperatureReader = AsusCpuTemperatureReader(application),
        adbAuthStorage = SharedPreferencesAdbAuthStorage(application),
    )
    private val snapshot = MutableStateFlow(MetricSnapshot.empty())
    private val connection = MutableStateFlow(DeviceConnection.disconnected())
    private val settings = MutableStateFlow(AppSettings())
    private val refreshing = MutableStateFlow(false)
    private val actionStatus = MutableStateFlow<String?>(null)
    private val miSound = MutableStateFlow(MiSoundState.defaults())

    /**
     * After the key reset the device counts as disconnected, so metrics and sound state go back to
     * their defaults.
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

    fun refresh() {
        refreshInternal(silent = false)
    }

    fun autoRefresh() {
        refreshTemperatures()
    }

    // Over ADB only the temperatures are polled; other modes fall back to a silent full refresh.
    private fun refreshTemperatures() {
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
            // The busy flag is shared with refreshInternal, so while either collection runs, the
            // other returns early.
            refreshing.value = true
            try {
                // withTimeout throws when time runs out and runCatching turns that into a failure,
                // so a slow device only gets a log line and the snapshot stays unchanged.
                runCatching { withTimeout(2_500) { repository.fetchTemperatures(settings.value) } }
                    .onSuccess {
                        // Only the temperatures are replaced; the other metrics keep their values
                        // from the last full refresh.
                        snapshot.value = snapshot.value.copy(temperatures = it)
                        addLog("Температура: ${snapshot.value.formatTemperatureLog()}")
                    }
                    .onFailure { addLog("Температура не обновлена: ${it.message ?: it.javaClass.simpleName}") }
            } finally {
                // Cleared on success, failure or cancellation; if it stayed true, every later
                // refresh would be skipped.
                refreshing.value = false
            }
        }
    }

    private fun refreshInternal(silent: Boolean) {
        if (refreshing.value) {
            if (!silent) {
                addLog("Обновление пропущено: сбор уже идёт")
            }
            return
        }
        // The snapshot is cleared even in silent mode, so values from a lost connection are not
        // shown.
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
                // A full collection gets 6 s, against 2.5 s for temperatures alone.
                runCatching { withTimeout(6_000) { repository.fetchMetrics(settings.value) } }
                    .onSuccess {
                    snapshot.value = it
                    actionStatus.value = null
                    if (silent) {
                        addLog("Автообновление: ${it.formatTemperatureLog()}")
                    } else {
                        val errors = repository.lastCollectionErrors
                        if (errors.isEmpty()) {
                            addLog("Мониторинг обновлен")
                        } else {
                            addLog("Мониторинг обновлен частично")
                            // At most six collection errors are logged per refresh.
                            errors.take(6).forEach { error -> addLog("Команда ADB: $error") }
                        }
                    }
                }
                    .onFailure {
                    // Silent failures only log; actionStatus and the previous snapshot are left as
                    // they were.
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
     * Example output: "CPU 41.3°C, GPU NONE, MEM 38.0°C".
     */
    private fun MetricSnapshot.formatTemperatureLog(): String {
        return listOf(
            "CPU ${snapshotTemperature(temperatures.cpu.currentCelsius)}",
            "GPU ${snapshotTemperature(temperatures.gpu.currentCelsius)}",
            "MEM ${snapshotTemperature(temperatures.memory.currentCelsius)}",
        ).joinToString(", ")
    }

    private fun MetricSnapshot.snapshotTemperature(value: Float?): String {
        // Locale.US keeps the dot separator whatever the device locale. For example, 41.27f gives
        // "41.3°C" and null gives "NONE".
        return if (value == null) "NONE" else "%.1f°C".format(Locale.US, value)
    }
}
