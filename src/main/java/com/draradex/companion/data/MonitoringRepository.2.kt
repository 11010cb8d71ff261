package com.draradex.companion.data

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.agent.TvBoxAgentClient
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.TvBoxEndpoint

class MonitoringRepository(
    private val adbClient: AdbClient,
) {
    private var currentTarget: TvBoxEndpoint? = null
    private val agentClient = TvBoxAgentClient(adbClient)

    var lastCollectionErrors: List<String> = emptyList()
        private set

    var lastAgentStatus: String = "Агент не запускался"
        private set

    val lastAdbError: String?
        get() = adbClient.lastError

    suspend fun pairDevice(target: TvBoxEndpoint, pairingPort: Int, pairingCode: String): Boolean =
        adbClient.pair(target, pairingPort, pairingCode)

    suspend fun resetAdbKey() {
        adbClient.resetKey()
    }

    suspend fun scanAdb(target: TvBoxEndpoint, pairingPort: Int?): List<AdbScanResult> =
        adbClient.scan(target, pairingPort)

    suspend fun disconnect() {
        // Failures while stopping the agent are ignored; ADB is disconnected regardless.
        currentTarget?.let { endpoint ->
            runCatching { agentClient.stop(endpoint) }
        }
        lastAgentStatus = agentClient.getLastStatus()
        currentTarget = null
        adbClient.disconnect()
    }

    suspend fun detectConnection(target: TvBoxEndpoint): DeviceConnection {
        val connected = adbClient.connect(target)
        if (!connected) {
            // Cleared so a later disconnect does not try to stop the agent on an endpoint that
            // never connected.
            currentTarget = null
            // With no recorded error, the target address itself becomes the message.
            val raw = adbClient.lastError ?: target.adbTarget
            val error = normalizeConnectionError(raw)
            return DeviceConnection(
                "ADB не подключен: $error",
                target.adbTarget,
                false,
            )
        }

        currentTarget = target
        // A failed agent start is swallowed, so the connection is still reported as connected and
        // only the status text shows the problem.
        runCatching { agentClient.ensureStarted(target) }
        lastAgentStatus = agentClient.getLastStatus()
        return DeviceConnection(
            "ADB подключен: ${target.title}. $lastAgentStatus",
            target.adbTarget,
            true,
        )
    }

    private fun normalizeConnectionError(raw: String): String {
        return when {
            // Checked first, so a message that also mentions authentication keeps its own wording
            // instead of the RSA hint.
            raw.contains("ADB порт открыт", ignoreCase = true) -> raw
            raw.contains("authentication", ignoreCase = true) ||
                raw.contains("rejected by peer", ignoreCase = true) ||
                raw.contains("unauthor", ignoreCase = true) ->
                "ТВ бокс отклонил ADB-ключ. Подтвердите RSA на экране ТВ или выполните pairing."
            // Exact match only; a longer message containing IOException falls through unchanged.
            raw == "IOException" -> "ошибка сети или порт ADB недоступен"
            else -> raw
        }
    }

}
