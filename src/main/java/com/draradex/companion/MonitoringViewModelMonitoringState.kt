/*
 * Builds a fresh MonitoringUiState from the latest snapshot, connection, hardware profiles and
 * settings, unpacking the BusyState into the state's flat flags.
 */
package com.draradex.companion

import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.HardwareProfile
import com.draradex.companion.domain.MetricSnapshot

/**
 * A new state is constructed rather than copied, so update, diagnostic, ADB scan and MiSound
 * fields get the constructor's defaults.
 */
private fun monitoringState(
    current: MetricSnapshot,
    connection: DeviceConnection,
    hardwareProfiles: List<HardwareProfile>,
    settings: AppSettings,
    busyState: BusyState
): MonitoringUiState = MonitoringUiState(
    connection = connection,
    snapshot = current,
    profiles = hardwareProfiles,
    settings = settings,
    isRefreshing = busyState.isRefreshing,
    isConnecting = busyState.isConnecting,
    isPairing = busyState.isPairing,
    actionStatus = busyState.actionStatus
)
