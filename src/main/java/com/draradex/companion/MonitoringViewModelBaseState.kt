/*
 * Copies the current UI state with the update status and diagnostic log, status and sending flag
 * replaced, leaving every other field as it was.
 */
package com.draradex.companion

import com.draradex.companion.domain.UpdateStatus

private fun monitoringBaseState(
    current: MonitoringUiState,
    updateStatus: UpdateStatus,
    diagnosticLines: List<String>,
    diagnosticStatus: String,
    diagnosticSending: Boolean
): MonitoringUiState =
    current.copy(
        updateStatus = updateStatus,
        connectionLogs = diagnosticLines,
        diagnosticStatus = diagnosticStatus,
        isSendingDiagnostic = diagnosticSending
    )
