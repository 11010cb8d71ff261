/*
 * Holds whether an ADB scan is running, its status text and results.
 */
package com.draradex.companion

import com.draradex.companion.domain.AdbScanResult

internal data class AdbScanState(
    val isScanning: Boolean = false,
    val status: String? = null,
    val results: List<AdbScanResult> = emptyList()
)
