package com.draradex.companion.adb

import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.TvBoxEndpoint

interface AdbClient {
    suspend fun connect(target: TvBoxEndpoint): Boolean
    suspend fun pair(target: TvBoxEndpoint, pairingPort: Int, pairingCode: String): Boolean
    suspend fun scan(target: TvBoxEndpoint, pairingPort: Int?): List<AdbScanResult>
    suspend fun shell(command: String): String
    /**
     * Plain property rather than suspending, so it can be read from any context.
     */
    val lastError: String?
    suspend fun isConnected(): Boolean
    suspend fun disconnect()
    suspend fun resetKey()
}
