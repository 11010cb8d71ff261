package com.draradex.companion.data

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.adb.AdbCommandCatalog
import com.draradex.companion.agent.TvBoxAgentClient
import com.draradex.companion.domain.TemperatureSet
import com.draradex.companion.domain.TvBoxEndpoint

/**
 * Collects snapshot and temperature readings over ADB and the TvBox agent.
 */
class MonitoringRepository(
    private val adbClient: AdbClient,
    private val agentClient: TvBoxAgentClient
) {
    private var currentTarget: TvBoxEndpoint? = null
    private var lastCollectionErrors: List<String> = emptyList()
    private var lastAgentStatus: String = "Idle"

    suspend fun collectTemperatures(
        selectedCpuSensor: String,
        selectedGpuSensor: String,
        selectedMemorySensor: String
    ): TemperatureSet {
        val collectionErrors = mutableListOf<String>()
        // Each source is wrapped separately, so one failing still lets the other's output through.
        // Blank outputs are dropped before the newline join, so if both fail the parser receives
        // an empty string.
        val combinedOutput = listOf(
            // Prints one "type=temp" line per thermal zone found in sysfs
            runCatching { adbClient.shell("for z in /sys/class/thermal/thermal_zone*; do [ -d \"\$z\" ] || continue; n=\$(cat \"\$z/type\" 2>/dev/null || basename \"\$z\"); t=\$(cat \"\$z/temp\" 2>/dev/null); [ -n \"\$t\" ] && echo \"\$n=\$t\"; done") }
                .onFailure { collectionErrors += "thermalsysfs: ${it.message ?: it.javaClass.simpleName}" }
                .getOrDefault(""),
            runCatching { adbClient.shell("dumpsys thermalservice") }
                .onFailure { collectionErrors += "thermal: ${it.message ?: it.javaClass.simpleName}" }
                .getOrDefault(""),
        ).filter { it.isNotBlank() }.joinToString(separator = "\n")
        // This replaces the previous call's errors rather than adding to them.
        lastCollectionErrors = collectionErrors
        return parseTemperatureSet(combinedOutput, selectedCpuSensor, selectedGpuSensor, selectedMemorySensor)
    }

    // Prefers the agent's snapshot and falls back to the ADB bundle when it yields nothing
    private suspend fun collectSections(errors: MutableList<String>): Map<String, String> {
        // The agent is only tried when a target is set.
        currentTarget?.let { target ->
            val agentSections = runCatching {
                if (agentClient.ensureStarted(target)) {
                    parseBundle(agentClient.snapshot(target))
                } else {
                    emptyMap()
                }
            }
            .onFailure { errors += "agent: ${it.message ?: it.javaClass.simpleName}" }
            .getOrDefault(emptyMap())
            // The status is read even after a failed agent call, so it reflects the latest
            // attempt.
            lastAgentStatus = agentClient.lastStatus
            if (agentSections.isNotEmpty()) {
                return agentSections
            }
        }
        // If the bundle also fails, an empty map is returned and the caller's list records both
        // errors.
        return runCatching { parseBundle(adbClient.shell(AdbCommandCatalog.SNAPSHOT_BUNDLE)) }
            .onFailure { errors += "bundle: ${it.message ?: it.javaClass.simpleName}" }
            .getOrDefault(emptyMap())
    }

}
