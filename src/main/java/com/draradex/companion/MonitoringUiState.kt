/*
 * Gathers the connection, latest metrics, hardware profiles, settings, progress flags, connection
 * logs, ADB scan data, sound state and update status into one immutable value.
 */
package com.draradex.companion

import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.HardwareProfile
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundState
import com.draradex.companion.domain.UpdateStatus

/**
 * Every field has a default, so MonitoringUiState() starts disconnected, with empty lists and all
 * flags false. The scan and busy fields mirror those in AdbScanState and BusyState, and an update
 * replaces the whole value through copy().
 */
data class MonitoringUiState(
    val connection: DeviceConnection = DeviceConnection.disconnected(),
    val snapshot: MetricSnapshot = MetricSnapshot.empty(),
    val profiles: List<HardwareProfile> = emptyList(),
    val settings: AppSettings = AppSettings.defaults(),
    val isRefreshing: Boolean = false,
    val isConnecting: Boolean = false,
    val isPairing: Boolean = false,
    val isSendingDiagnostic: Boolean = false,
    val actionStatus: String? = null,
    val connectionLogs: List<String> = emptyList(),
    val diagnosticStatus: String? = null,
    val isScanningAdb: Boolean = false,
    val adbScanStatus: String? = null,
    val adbScanResults: List<AdbScanResult> = emptyList(),
    val miSound: MiSoundState = MiSoundState.defaults(),
    val updateStatus: UpdateStatus = UpdateStatus.idle(0, "")
)
