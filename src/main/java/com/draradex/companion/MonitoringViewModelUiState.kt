/*
 * Copies a base UI state, overlaying the ADB scan results, status and scanning flag and the
 * MiSound state; other fields pass through.
 */
package com.draradex.companion

import com.draradex.companion.domain.MiSoundState

private fun monitoringUiState(
    base: MonitoringUiState,
    miSoundState: MiSoundState,
    adbScanState: AdbScanState
): MonitoringUiState =
    base.copy(
        adbScanResults = adbScanState.results,
        adbScanStatus = adbScanState.status,
        isScanningAdb = adbScanState.isScanning,
        miSound = miSoundState
    )
