package com.draradex.companion

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.DiagnosticsRepository
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.TvBoxEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)
    private val secretStore = SecretStore(application)
    private val repository = MonitoringRepository()
    private val webOsRepository = WebOsRepository()
    private val diagnosticsRepository = DiagnosticsRepository()

    val settings = MutableStateFlow(AppSettings())
    val actionStatus = MutableStateFlow<String?>(null)
    val diagnosticStatus = MutableStateFlow("")
    val diagnosticSending = MutableStateFlow(false)
    val connection = MutableStateFlow(DeviceConnection(isConnected = true))
    val logs = MutableStateFlow(listOf("Приложение запущено"))
    val snapshot = MutableStateFlow(repository.demoSnapshot())
    val webOsKey = secretStore.readWebOsKey()

    private var connectionGeneration = 0
    private var lastConnectAttemptAt = 0L

    private fun connectBox(box: TvBoxEndpoint, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Attempts less than 3000 ms after the previous one are dropped unless force is set. For
        // example, with the last attempt at 10 000 ms, a call at 12 500 ms is skipped.
        if (!force && now - lastConnectAttemptAt < 3000) {
            addLog("Подключение пропущено: слишком частые попытки")
            return
        }
        // The timestamp is recorded before the blank-address check, so a rejected blank attempt
        // also starts the 3 s window.
        lastConnectAttemptAt = now

        if (box.address.isBlank()) {
            connection.value = DeviceConnection("Введите IP ТВ бокса", "", false)
            snapshot.value = MetricSnapshot.empty()
            addLog("Подключение отменено: IP пустой")
            return
        }

        // The generation is read when the coroutine is launched. The mirror, webOS and disconnect
        // paths each increment it afterwards.
        viewModelScope.launch { connectBoxInternal(box, connectionGeneration) }
    }
    private fun connectActiveBox(force: Boolean = false) {
        // With no active box, a default TvBoxEndpoint is used. Its blank address then ends in the
        // "empty IP" branch.
        val box = settings.value.activeBox ?: TvBoxEndpoint()
        connectBox(box, force)
}

    private fun connectMirror(mirror: MirrorEndpoint) {
        connectionGeneration++
        repository.disconnect()
        connection.value = DeviceConnection("Подключено через scrcpy", "Зеркало ТВ бокса")
    }

    private fun prepareMirror(status: String) {
        connectionGeneration++
        repository.disconnect()
        connection.value = DeviceConnection("Подключаюсь через scrcpy", "", false)
        addLog(status)
    }

    private fun prepareWebOsMirror(status: String) {
        connectionGeneration++
        repository.disconnect()
        snapshot.value = repository.demoSnapshot()
        connection.value = DeviceConnection("Подключаюсь к LG webOS", "", false)
        addLog(status)
    }

    private fun disconnectMiTv(status: String = "Отключено") {
        connectionGeneration++
        repository.disconnect()
        connection.value = DeviceConnection(status, "", isConnected = false)
        snapshot.value = repository.demoSnapshot()
        actionStatus.value = null
        addLog("${settings.value.connectionMode.title}: отключено")
    }

    private fun saveConnection(status: String, connected: Boolean) {
        viewModelScope.launch {
            // The visible connection state changes only after the status has been persisted.
            settingsStore.saveConnectionStatus(status, connected)
            connection.value = DeviceConnection(status, "", connected)
        }
    }

    fun refreshNow() {
        runAction("Обновляю") { repository.collectSnapshot() }
    }

    fun sendDiagnostics() {
        viewModelScope.launch {
            diagnosticSending.value = true
            diagnosticStatus.value = "Отправляем диагностику"
            addLog("Отправка диагностики")
            // Failures from building or sending the report are reported through status and log
            // instead of propagating. savedTo is whatever send returns.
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
            // This runs after either branch, so the sending flag is always cleared once the
            // attempt ends.
            diagnosticSending.value = false
        }
    }

    private fun buildDiagnosticsReport(): String {
        // Each state flow is read once, so every section of the report describes the same moment.
        val currentSettings = settings.value
        val currentConnection = connection.value
        val current = snapshot.value
        return buildString {
            appendLine("Проект БС Контроль — диагностика")
            appendLine()
            appendLine("Версия приложения: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Android: ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            appendLine("Дата диагностики: ${current.collectedAt}")
            appendLine()
            appendLine("Режим подключения: ${currentSettings.connectionMode.title}")
            appendLine("Статус подключения: ${currentConnection.status}")
            appendLine("Подключено: ${currentConnection.isConnected}")
            appendLine("Автоподключение для зеркала: ${currentSettings.autoConnectConfigForMirror}")
            appendLine()
            appendLine("ТВ бокс ADB: ${currentSettings.activeBox}")
            appendLine("LG webOS IP: ${currentSettings.webOsDevice.address.ifBlank { "не задан" }}")
            // Only the presence of the key is reported, never its value.
            appendLine("LG webOS key сохранен: ${webOsKey.isNotBlank()}")
            appendLine()
            appendLine("Метрики:")
            appendLine("CPU: ${current.cpuTemperatureC ?: "N/A"}")
            appendLine("GPU: ${current.gpuTemperatureC ?: "N/A"}")
            appendLine("Board: ${current.boardTemperatureC ?: "N/A"}")
            appendLine("Storage: ${current.storageTemperatureC ?: "N/A"}")
            appendLine("Battery: ${current.batteryTemperatureC ?: "N/A"}")
            appendLine("Hottest thermal: ${current.hottestThermalTemperatureC ?: "N/A"}")
            appendLine("Warnings: ${current.warnings.joinToString(" | ").ifBlank { "нет" }}")
            appendLine()
            appendLine("Ошибки последнего сбора ADB:")
            if (repository.lastCollectionErrors.isEmpty()) {
                appendLine("нет")
            } else {
                repository.lastCollectionErrors.forEach { appendLine("- $it") }
            }
            appendLine()
            appendLine("Локальный лог приложения:")
            logs.value.forEach { appendLine(it) }
        }
    }

    private fun runAction(status: String, action: suspend () -> Unit) {
        // Actions need a connected box. Otherwise the snapshot is cleared and the action is never
        // launched.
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
                        // from filling the 50-entry log.
                        repository.lastCollectionErrors.take(6).forEach { error -> addLog("Команда ADB: $error") }
                    }
                }
                .onFailure { addLog("$status: ошибка ${it.message ?: it.javaClass.simpleName}") }
            // This is reset on success and failure alike.
            actionStatus.value = null
        }
    }

    private fun isWebOsConnected(): Boolean {
        // Both conditions are required: a live connection in another mode does not count. A false
        // result also sets actionStatus and writes a log line.
        if (settings.value.connectionMode == ConnectionMode.LG_WEBOS && connection.value.isConnected) return true
        actionStatus.value = "LG webOS не подключен"
        addLog("LG webOS действие отменено: телевизор не подключен")
        return false
    }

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
                // Unlike the success path, a failure leaves the error text in actionStatus instead
                // of clearing it.
                actionStatus.value = "Ошибка LG webOS: ${it.message ?: it.javaClass.simpleName}"
                addLog(actionStatus.value ?: "Ошибка LG webOS")
            }
        }
    }

    private fun runSupportAction(status: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            actionStatus.value = status
            addLog(status)
            runCatching {
                action()
                // monitor only launches a separate refresh and returns. "готово" below is logged
                // before that refresh finishes, and the refresh's own failures are not caught
                // here.
                monitor()
            }.onSuccess { addLog("$status: готово") }
                .onFailure { addLog("$status: ошибка ${it.message ?: it.javaClass.simpleName}") }
            actionStatus.value = null
        }
    }

    private fun monitor() {
        runAction("Обновляю") { repository.collectSnapshot() }
    }

    private fun addLog(message: String) {
        // The log is capped at the 50 newest entries. With 50 present, adding one drops the
        // oldest.
        logs.value = (logs.value + message).takeLast(50)
    }
}
