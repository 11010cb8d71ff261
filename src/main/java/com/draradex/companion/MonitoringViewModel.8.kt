package com.draradex.companion

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundState
import com.draradex.companion.domain.TvBoxEndpoint
import kotlinx.coroutines.flow.MutableStateFlow

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = MonitoringRepository(application)
    internal val webOsRepository = WebOsRepository(application)

    private val snapshot = MutableStateFlow(MetricSnapshot.empty())
    private val connection = MutableStateFlow(DeviceConnection(status = "", target = "", isConnected = false))
    private val miSound = MutableStateFlow(MiSoundState.defaults())
    private val actionStatus = MutableStateFlow<String?>(null)

    internal val settings = MutableStateFlow(AppSettings())
    private val connecting = MutableStateFlow(false)
    private val connectionLogs = MutableStateFlow<List<String>>(emptyList())

    // Connection attempts compare their generation with this value to notice they were superseded.
    private var connectionGeneration = 0

    private suspend fun connectScannedCandidates(results: List<AdbScanResult>, generation: Int) {
        for (result in results) {
            // Checked before each candidate so that a superseded scan stops trying further ports.
            if (generation != connectionGeneration) {
                addLog("Подключение остановлено")
                return
            }
            val box = result.endpoint
            // Candidates are tried in list order and the first one that connects wins.
            if (connectBoxInternal(box, generation)) {
                selectScannedAdb(result)
                return
            }
            addLog("ADB порт не подошёл: ${result.endpoint.adbTarget}")
        }
        // Reached only when every candidate failed, including an empty result list.
        actionStatus.value = "ADB найден по TCP, но ни один connect-порт не принял ключ. Повторите pairing-код."
    }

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
            // A newer attempt began while this one was connecting, so the session just opened is
            // closed and nothing is published. A failing disconnect is ignored.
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
                // Failure clears the metrics and MiSound state so they do not show data from an
                // earlier device.
                snapshot.value = MetricSnapshot.empty()
                miSound.value = MiSoundState.defaults()
                actionStatus.value = connected.status
                addLog(connected.status)
                return@runCatching false
            }

            addLog("${if (settings.value.connectionMode == ConnectionMode.LG_WEBOS) "LG webOS" else "ADB"} подключен: ${box.address}")
            snapshot.value = collectSnapshot()
            if (settings.value.connectionMode == ConnectionMode.ADB) loadMiSound()
            actionStatus.value = null
            if (repository.lastCollectionErrors.isEmpty()) {
                addLog("Первичный мониторинг собран")
            } else {
                addLog("Первичный мониторинг собран частично")
                // At most six command errors are logged, leaving room in the capped log.
                repository.lastCollectionErrors.take(6).forEach { addLog("Команда ADB: $it") }
            }
            true
        }.getOrElse { error ->
            connection.value = DeviceConnection(
                status = "Ошибка подключения: ${error.message ?: error.javaClass.simpleName}",
                target = box.adbTarget,
                isConnected = false,
            )
            snapshot.value = MetricSnapshot.empty()
            miSound.value = MiSoundState.defaults()
            actionStatus.value = connection.value.status
            addLog(connection.value.status)
            false
        }
        // Only the current generation clears the flag, so a superseded attempt cannot hide the
        // progress of the newer one.
        if (generation == connectionGeneration) connecting.value = false
        return result
    }

    private fun openUnknownSourcesSettings(context: Application) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The context is an Application, not an Activity, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK to start.
        context.startActivity(intent)
    }

    private fun addLog(message: String) {
        val line = "${timeStamp()}  $message"
        // Newest entries come first, and only the latest 40 are kept. For example, a 41st message
        // pushes out the oldest line.
        connectionLogs.value = (listOf(line) + connectionLogs.value).take(40)
    }

}
