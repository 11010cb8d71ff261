package com.draradex.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.TvBoxEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MonitoringRepository(application.applicationContext)

    val settings = MutableStateFlow(AppSettings())
    private val pairing = MutableStateFlow(false)
    private val adbScan = MutableStateFlow(AdbScanState())
    private val actionStatus = MutableStateFlow<String?>("")
    /**
     * Launched pairing and scan work captures this value and drops its result if it has changed by
     * the time the work finishes.
     */
    private var connectionGeneration: Int = 0

    fun pairSelectedBox() {
        val box = settings.value.selectedBox
        val port = settings.value.pairingPort.toIntOrNull()
        val pairingCode = settings.value.pairingCode.trim()
        when {
            box == null || box.address.isBlank() -> {
                actionStatus.value = "Введите IP ТВ бокса"
                addLog("Pairing отменён: IP пустой")
            }
            // toIntOrNull yields null for non-numeric text, so a missing or non-numeric port and a
            // zero or negative port are rejected together.
            port == null || port <= 0 -> {
                actionStatus.value = "Введите pairing-порт"
                addLog("Pairing отменён: pairing-порт пустой")
            }
            // The code is trimmed first, so any code under 4 characters after trimming is
            // rejected, not only an empty one.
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
                    runCatching { repository.pairDevice(box, port, pairingCode) }
                        .onSuccess { ok ->
                            if (generation != connectionGeneration) {
                                addLog("Pairing остановлен")
                            } else if (ok) {
                                actionStatus.value = "Pairing выполнен, сканируем ADB-порты"
                                addLog("Pairing выполнен")
                                // A successful pairing chains into a scan that also tries to
                                // connect.
                                scanAdbPorts(connectFirst = true)
                            } else {
                                // A non-blank error gets a colon prefix, e.g. "timeout" gives
                                // "Pairing не выполнен: timeout". A null or blank error adds
                                // nothing.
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
                    // If a newer attempt has started, the pairing flag is left for that attempt to
                    // clear.
                    if (generation == connectionGeneration) {
                        pairing.value = false
                    }
                }
            }
        }
    }

    /**
     * The public scan only lists ports and never connects.
     */
    fun scanAdbPorts() = scanAdbPorts(connectFirst = false)

    private fun scanAdbPorts(connectFirst: Boolean) {
        val box = settings.value.selectedBox
        when {
            box == null || box.address.isBlank() -> {
                actionStatus.value = "Введите IP ТВ бокса"
                addLog("ADB scan отменён: IP пустой")
            }
            // The port scanner runs only in ADB mode.
            settings.value.connectionMode != ConnectionMode.ADB -> {
                actionStatus.value = "Сканер портов доступен только для Android ADB"
                addLog("ADB scan отменён: выбран не ADB режим")
            }
            else -> {
                viewModelScope.launch {
                    val generation = connectionGeneration
                    adbScan.value = AdbScanState(
                        running = true,
                        status = "Сканируем ${box.address}: mDNS, 5555 и динамические порты",
                    )
                    addLog("ADB scan: ${box.address}")
                    // Null when the pairing port is not numeric. It is passed both to the scan and
                    // to connect-port selection.
                    val pairingPort = settings.value.pairingPort.toIntOrNull()
                    runCatching { repository.scanAdb(box, pairingPort) }
                        .onSuccess { found ->
                            if (generation != connectionGeneration) {
                                addLog("ADB scan остановлен")
                            } else {
                                adbScan.value = AdbScanState(
                                    running = false,
                                    status = if (found.isEmpty()) "ADB scan: порты не найдены" else "ADB scan: найдено ${found.size}",
                                    results = found,
                                )
                                adbScan.value.status?.let { addLog(it) }
                                // Only the first 8 hits are logged. All of them stay in the scan
                                // results.
                                found.take(8).forEach { item ->
                                    addLog("ADB найден: ${item.endpoint.adbTarget} (${item.source})")
                                }
                                if (connectFirst && found.isNotEmpty()) {
                                    // An empty preferred list means no connect is attempted, and
                                    // the user is asked to rescan.
                                    val preferred = preferredConnectResults(found, pairingPort)
                                    if (preferred.isNotEmpty()) {
                                        // The scan's generation is passed on so the connect
                                        // attempts can be tied to this same attempt.
                                        connectScannedCandidates(preferred, generation)
                                    } else {
                                        actionStatus.value = "Pairing выполнен, но connect-порт не найден. Откройте Wireless debugging и нажмите скан."
                                        addLog("После pairing найден только pairing-порт, connect-порт не выбран")
                                    }
                                } else if (connectFirst) {
                                    connectBox(box, force = true)
                                }
                            }
                        }
                        .onFailure {
                            if (generation != connectionGeneration) {
                                addLog("ADB scan остановлен")
                            } else {
                                adbScan.value = AdbScanState(
                                    running = false,
                                    status = "ADB scan ошибка: ${it.message ?: it.javaClass.simpleName}",
                                )
                                adbScan.value.status?.let { addLog(it) }
                                // A failed scan after pairing also falls back to a forced connect.
                                if (connectFirst) {
                                    connectBox(box, force = true)
                                }
                            }
                        }
                }
            }
        }
    }

    fun selectScannedAdb(result: AdbScanResult) {
        // A picked result becomes the manual box, with its port stored as text.
        updateSettings(
            settings.value.copy(
                selectedBoxId = "manual-tvbox",
                manualAddress = result.endpoint.address,
                manualPort = result.endpoint.port.toString(),
            )
        )
        addLog("Выбран ADB: ${result.endpoint.adbTarget}")
    }
}
