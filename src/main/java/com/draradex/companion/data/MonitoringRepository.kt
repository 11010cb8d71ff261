/*
 * Reads the state of a TV box over ADB and its agent, and runs a few maintenance actions and
 * MiSound equalizer calls. A successful detectConnection records the target. collectSections then
 * uses that target to ask the agent for a sectioned snapshot, falls back to one bundle shell
 * command, and finally runs a separate command for each label that is still blank. Private parsers
 * turn the raw shell text into identity, temperatures, memory, storage, processes, foreground app,
 * media, codec, DRM, display and audio summaries. Each collection call replaces
 * lastCollectionErrors. MiSound calls first make sure a helper jar is on the device, then run it
 * through app_process.
 */
package com.draradex.companion.data

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.adb.AdbCommandCatalog
import com.draradex.companion.agent.TvBoxAgentClient
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.CodecInfo
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.DeviceIdentity
import com.draradex.companion.domain.ForegroundApp
import com.draradex.companion.domain.MediaPlayback
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import com.draradex.companion.domain.ResourceSummary
import com.draradex.companion.domain.RunningApp
import com.draradex.companion.domain.SystemInfo
import com.draradex.companion.domain.TemperatureReading
import com.draradex.companion.domain.TemperatureSet
import com.draradex.companion.domain.TemperatureSummary
import com.draradex.companion.domain.TvBoxEndpoint

private const val AUDIO_PARAM_TOOL_BASE64 = "UEsDBBQACAgIAIhuy1wAAAAAAAAAAAAAAAAJAAQATUVUQS1JTkYv/soAAAMAUEsHCAAAAAACAAAAAAAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAAFAAAAE1FVEEtSU5GL01BTklGRVNULk1G803My0xLLS7RDUstKs7Mz7NSMNQz4OVyLkpNLElN0XWqBAqY6xnoGVoqaLgm52QWFKcqOKbkF5RkluZq8nLxcgEAUEsHCB2obOpCAAAAQQAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAACwAAAGNsYXNzZXMuZGV4bZbfbxxXFce/d2Z3Zzxe2+N1miZLaNbrkprU9q6dTXZtJ1VDGgvBuo3ikEILD7O71/YkuzObmbVxhRq1ESgqQuIBVKEKqQ0IioTEHwBvlAdeEEhIKA880EqAeIE+pDzxwPfemfWPgNefOeeee+655557d/Z25J5TPdfAmd/n+/c++njvC0u98O+z/z5+5ovr94J3X/+kPwr0AezdrBWQ/v3BAVaQ2CfJlwUwTvlDSv7jBQN4grJpJO1HlF+1gWMmsGABNfI8+TxpkhvkZdIlIXmTfIt8m/yEfEAekn8Rg3GOk7PkKvkK6ZPvkO+S75G3yTvkF+QD8pA8Iv8h5ggwQU6TCrlErpIXyQb5GtkiMblL7pO3yc/IL8mvyW/J78hfyD/IP8kjYrIuE+Qk4VRg6ZAnY0jqM0HctGaqmFPkGJJaHScnSJF8ipwiXK6uH1I9m+ojqW7TyKmQU3GtxJ5L7VY6ZuhvpXal24d8nNTHSfM9YSW55FP7k6mu/Id6ifrJdF2zOmYGi2mUTDpuXj/zqOo1ZLBAaTC7OS1HcYHSpP8SZYbtc3pNBj6j5QjOapnFs3pNSdwcI83qtYzhab2OxG5zfCItPKVlFg2djY1ntMzis3p9JippfiKtFQ7JXzkHbZO5/JHKN6nf0ZYCiuLTuOPaHJsXRaOOgjlTG0dQHcF0Jm/M1CaoH4NBvZiZx8z5pO9yNi9mziV902ZenBYCk2JMtPitKJs2ipky+qUJXEHg5lXsTOCqdVGWXFrzZjFjYqgH7pTyyar2hm5PMldKbsoSIxR0dg1xFvvxs9M6/sYwflbFzx6OcTS2UO0pJRk7aVtc/aSujal3E9wnVSFT75PQH+DDHHRf3x3VJ36UVoOfv9I+K9TZPs9aKs+8WBYOWo6yzUDFd+hfNE5TNzENVSUDBz6lfZ/pHxX5FlEVKWYFCscbxvscdwYFa812rKA0hntwjIaR4Y6/w54a1qzEHmn73xihUK9FH6HMV0nfHWd+9MipNUfgzllZDPXCM8nYpKWqYShZyjLDFs992bZ1ZW09YhZ5uzhiaP0H1JW/rSQzv3/gzxltrI0kM2o/ygarv+YoWwYPkHeU7cdKMoaj2xbe5+rHnJZIdlXNm5yKGX7LlLymJHfY0bk6aa4ua5f0P6/7p9J4Lt57LP4DzL48/d753JewBienT4+V5Gvp8RbyuhZ1LTPqZOjc76s24yT9Fms1Wx0zjq5X+dmP5WnoGjlpjVy88VieR/J3J/XbRMW38DCXE7M/H0ebtkvM40+UT/HkGXgg8Il4FuPr/sei4IqzE7d40LkAgblbb/30LWNUPDn+oTjlXhQnJsTTrhGKyvjFBcFZRPqONPT3f0JLi0NF+s5O3heZ0vxzJTjqefX69Zeul5BTengbxgr1i37gD56DuISpyzsdP7zmRV7vRhh2F255ux5EE27zaMcqjGYTZpOPk00v6ESh36m0w2Agg0HlipJ7g1Wc2u/qyY7vVXSMdS/wtmS0iqn93jCuNMOwr4xPNNWUFT+sXIv8YLAxiKTXW8VkYu56wVblSteL41UUDpleat2S7cFRG4f6wdYq83vc9rkdv9tRkx1xfy0eyN5+Atp2YzsKv+61unIVxUPmSG52OV1lXQ62w84qxE0YN5sQr8B4pYnCq/+b69Sr/yfZI8ZhtsW0Jgtev79wuT3wd/3Ba8xDeh3kaJNBB1lP1RGOFpeCnW4X4+2k5qW2txPL0kFbRlEY8Sim7cQ7J+/seN0Y1mYYvej1JMwtOYDNxxU1PNFU5nCorcs45o5hROtqybCo6oFjVPShkAMZxXDZTAqZnoFDlg0Z7fptiZwf7Ia3JTI9zw9ghjsDTPYj2fciuU5LchBg9dX2d+kQM7UMHyWMxUcmc2IdVw2CPQiTCuJdcffuC41vlFte+zaLVV4pd+Reea7cDnt9v+sN/DCY74UdyY5IdqUXS3Zue/F8e1u2b8c7vbi8ssniyLlyzw/mvb5fXlm6MFeOt735RQ7y6l5nseHVq7UL1VZ9eblTrTWWZG253l6sLnv1863N+ubyYkdF3WWWnI6DGguL1YXl+Y7cLb+uf4zw5huZ39jC+X5OjPzZTu8kw9/3oRzeVdV3enhfNXFwZ83g4N6q7lXDu2sOB/dXUUrGqDusmerqfiDcg7uYUUrmUndcvrb0WH2ncBNd3Zv/C1BLBwgxzRDAagYAAHALAABQSwECFAAUAAgICACIbstcAAAAAAIAAAAAAAAACQAEAAAAAAAAAAAAAAAAAAAATUVUQS1JTkYv/soAAFBLAQIUABQACAgIAIhuy1wdqGzqQgAAAEEAAAAUAAAAAAAAAAAAAAAAAD0AAABNRVRBLUlORi9NQU5JRkVTVC5NRlBLAQIUABQACAgIAIhuy1wxzRDAagYAAHALAAALAAAAAAAAAAAAAAAAAMEAAABjbGFzc2VzLmRleFBLBQYAAAAAAwADALYAAABkBwAAAAA="

private val MI_SOUND_SCALE_PREVIEW = listOf(
    MiSoundScalePreview("100 Hz", "sound_equalizer_detail_100hz"),
    MiSoundScalePreview("120 Hz", "sound_equalizer_detail_120hz"),
    MiSoundScalePreview("250 Hz", "sound_equalizer_detail_250hz"),
    MiSoundScalePreview("500 Hz", "sound_equalizer_detail_500hz"),
    MiSoundScalePreview("600 Hz", "sound_equalizer_detail_600hz"),
    MiSoundScalePreview("1.0 kHz", "sound_equalizer_detail_1000hz"),
    MiSoundScalePreview("1.5 kHz", "sound_equalizer_detail_1500hz"),
    MiSoundScalePreview("2.5 kHz", "sound_equalizer_detail_2500hz"),
    MiSoundScalePreview("5.0 kHz", "sound_equalizer_detail_5000hz"),
    MiSoundScalePreview("6.0 kHz", "sound_equalizer_detail_6000hz"),
    MiSoundScalePreview("10.0 kHz", "sound_equalizer_detail_10000hz"),
    MiSoundScalePreview("12.0 kHz", "sound_equalizer_detail_12000hz"),
)

// Wraps the value in single quotes for the shell, escaping embedded single quotes.
private fun shellQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

/**
 * Collects snapshot and temperature readings over ADB and the TvBox agent.
 * Runs device shell commands through adbClient and turns their text output into display summaries.
 */
class MonitoringRepository(
    private val adbClient: AdbClient,
) {
    /**
     * Set only when connect succeeds, and cleared on a failed connect and on disconnect. Whether
     * it is set decides if collection tries the agent and if disconnect stops it.
     */
    private var currentTarget: TvBoxEndpoint? = null
    /**
     * Built on the same adbClient, so starting, stopping and querying the agent all go through
     * that client.
     */
    private val agentClient = TvBoxAgentClient(adbClient)

    /**
     * Holds "label: message" entries from the latest collectSnapshot or collectTemperatures. Each
     * of those calls replaces the list instead of adding to it.
     */
    var lastCollectionErrors: List<String> = emptyList()
        private set

    /**
     * Starts as a placeholder. It is then copied from agentClient.lastStatus after connect, after
     * disconnect and after each collection that tries the agent.
     */
    var lastAgentStatus: String = "Агент не запускался"
        private set

    /**
     * Reads straight through to the client on each access, so it shows the client's latest failure
     * rather than one captured here.
     */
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
        // The status is copied even if stop threw, so callers see whatever the agent client
        // recorded last.
        lastAgentStatus = agentClient.lastStatus
        // Cleared before the ADB disconnect, so later collections skip the agent even if the
        // disconnect itself throws.
        currentTarget = null
        adbClient.disconnect()
    }

    suspend fun detectConnection(target: TvBoxEndpoint): DeviceConnection {
        val connected = adbClient.connect(target)
        if (!connected) {
            currentTarget = null
            // When the client holds no error text, the target address itself becomes the message,
            // giving "ADB не подключен: <target>".
            val raw = adbClient.lastError ?: target.adbTarget
            val error = normalizeConnectionError(raw)
            return DeviceConnection(
                "ADB не подключен: $error",
                target.adbTarget,
                false,
            )
        }

        currentTarget = target
        // A failure to start the agent is swallowed. The device is still reported as connected,
        // and the agent's status text is appended to the message.
        runCatching { agentClient.ensureStarted(target) }
        lastAgentStatus = agentClient.lastStatus
        return DeviceConnection(
            "ADB подключен: ${target.title}. $lastAgentStatus",
            target.adbTarget,
            true,
        )
    }

    /**
     * Maps raw client errors to user text, and the order of checks matters: text that mentions the
     * open port is kept as is, even if it also mentions authentication. For example, "connection
     * rejected by peer" becomes the RSA confirmation hint, and exactly "IOException" becomes the
     * network hint. Any other text passes through unchanged.
     */
    private fun normalizeConnectionError(raw: String): String {
        return when {
            raw.contains("ADB порт открыт", ignoreCase = true) -> raw
            raw.contains("authentication", ignoreCase = true) ||
                raw.contains("rejected by peer", ignoreCase = true) ||
                raw.contains("unauthor", ignoreCase = true) ->
                "ТВ бокс отклонил ADB-ключ. Подтвердите RSA на экране ТВ или выполните pairing."
            raw == "IOException" -> "ошибка сети или порт ADB недоступен"
            else -> raw
        }
    }

    /**
     * A sensor name may be null. The summaries then show the hottest reading in each category (see
     * selectTemperature).
     */
    suspend fun collectSnapshot(
        selectedCpuSensor: String?,
        selectedGpuSensor: String?,
        selectedMemorySensor: String?
    ): MetricSnapshot {
        // This one list is shared by the section collection and by every fallback command, so it
        // gathers all failures of this snapshot.
        val errors = mutableListOf<String>()

        // Sections are empty when neither the agent nor the bundle produced output. Every value
        // below then comes from its own shell command, with one round trip per label.
        val sections = collectSections(errors)

        // Берёт раздел из пакетного сбора, а при пустом ответе выполняет команду отдельно.
        suspend fun queryFallback(label: String, command: String): String =
            sections[label]?.takeIf { it.isNotBlank() } ?: runCommand(label, command, errors)

        // getprop values are trimmed because shell output ends with a newline. Multi-line outputs
        // are left untrimmed for their parsers.
        val model = queryFallback("model", "getprop ro.product.model").trim()
        val manufacturer = queryFallback("manufacturer", "getprop ro.product.manufacturer").trim()
        val android = queryFallback("android", "getprop ro.build.version.release").trim()
        val sdk = queryFallback("sdk", "getprop ro.build.version.sdk").trim()
        val abi = queryFallback("abi", "getprop ro.product.cpu.abi").trim()
        val uptime = queryFallback("uptime", "cat /proc/uptime")
        val memory = queryFallback("memory", "cat /proc/meminfo")
        val storage = queryFallback("storage", "df -k /data")
        val thermalService = queryFallback("thermal", "dumpsys thermalservice")
        val thermalSysfs = queryFallback(
            "thermalsysfs",
            "${AdbCommandCatalog.THERMAL_SYSFS}; true"
        )
        // Runs top once in batch mode with at most 12 entries. The column order PID, USER, CPU,
        // RES, NAME matches the index layout that parseTop checks first.
        val top = queryFallback("top", "top -b -n 1 -o PID,USER,CPU,RES,NAME -m 12")
        val packages = queryFallback("packages", "pm list packages -3")
        // timeout bounds each dumpsys, so one slow service cannot stall the whole snapshot. grep
        // and head keep only the resumed-activity lines.
        val foreground = queryFallback(
            "foreground",
            "timeout 3 dumpsys activity activities | grep -E 'topResumedActivity|mResumedActivity|ResumedActivity' | head -5"
        )
        val mediaSession = queryFallback("media", "timeout 3 dumpsys media_session")
        val codecs = queryFallback("codecs", "timeout 4 dumpsys media.codec")
        // Three grep groups are separated by echoed marker lines. Each group ends in "|| true", so
        // an empty match still lets the later groups run. parseCertificates reads all the lines
        // together.
        val certs = queryFallback(
            "certs",
            "(getprop | grep -Ei 'widevine|drm|netflix|esn' || true); echo __DRM__; (timeout 3 dumpsys media.drm 2>/dev/null | grep -Ei 'widevine|version|security|vendor|description|level|netflix|esn' || true); echo __NETFLIX__; (dumpsys package com.netflix.ninja 2>/dev/null | grep -Ei 'versionName|versionCode|intent.action.ESN|permission.ESN|granted=true' || true)"
        )
        val display = queryFallback(
            "display",
            "timeout 3 dumpsys display | grep -Ei 'mActiveMode|DisplayDeviceInfo|supportedModes|HdrCapabilities|colorMode' | head -80"
        )
        val audio = queryFallback(
            "audio",
            "timeout 3 dumpsys audio | grep -Ei 'device|output|sink|hdmi|bluetooth|speaker|format|encoding' | head -80"
        )

        // Errors are published before parsing, so they describe only the command phase. A parse
        // problem yields an empty or placeholder value, not an error entry.
        lastCollectionErrors = errors

        // Blank properties become placeholder text: "Неизвестно" for the names and "?" for the
        // version, SDK and ABI.
        val identity = DeviceIdentity(
            manufacturer.ifBlank { "Неизвестно" },
            model.ifBlank { "Неизвестно" },
            android.ifBlank { "?" },
            sdk.ifBlank { "?" },
            abi.ifBlank { "?" }
        )

        val uptimeText = parseUptime(uptime)

        // Данные thermalservice и зон sysfs объединяются перед разбором температур.
        val mergedThermal = listOf(thermalService, thermalSysfs)
            .filter { it.isNotBlank() }
            .joinToString("\n")

        // The package list is kept as raw pm lines such as "package:org.example", trimmed and
        // without blanks. The prefix is not stripped.
        return MetricSnapshot(
            identity,
            uptimeText,
            parseTemperatureSet(
                mergedThermal,
                selectedCpuSensor,
                selectedGpuSensor,
                selectedMemorySensor
            ),
            parseMemory(memory),
            parseStorage(storage),
            parseTop(top),
            parseForegroundApp(foreground),
            parseMediaPlayback(mediaSession),
            packages
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toList(),
            SystemInfo(
                parseCodecs(codecs),
                parseCertificates(certs),
                describeDisplay(display),
                describeAudio(audio)
            )
        )
    }

    /**
     * Runs only the two thermal commands directly and skips the agent and the bundle, so this is a
     * lighter poll than collectSnapshot.
     */
    suspend fun collectTemperatures(
        selectedCpuSensor: String?,
        selectedGpuSensor: String?,
        selectedMemorySensor: String?
    ): TemperatureSet {
        val collectionErrors = mutableListOf<String>()
        val combinedOutput = listOf(
            // Prints one "type=temp" line per thermal zone found in sysfs
            runCatching { adbClient.shell("${AdbCommandCatalog.THERMAL_SYSFS}; true") }
                .onFailure { collectionErrors += "thermalsysfs: ${it.message ?: it.javaClass.simpleName}" }
                .getOrDefault(""),
            runCatching { adbClient.shell("dumpsys thermalservice") }
                .onFailure { collectionErrors += "thermal: ${it.message ?: it.javaClass.simpleName}" }
                .getOrDefault(""),
        ).filter { it.isNotBlank() }.joinToString(separator = "\n")
        // Replaces any earlier errors, so after this call the list holds only thermal failures.
        lastCollectionErrors = collectionErrors
        return parseTemperatureSet(combinedOutput, selectedCpuSensor, selectedGpuSensor, selectedMemorySensor)
    }

    // Prefers the agent's snapshot and falls back to the ADB bundle when it yields nothing
    private suspend fun collectSections(errors: MutableList<String>): Map<String, String> {
        // The agent is tried only when detectConnection has recorded a target. Otherwise
        // collection goes straight to the bundle command.
        currentTarget?.let { target ->
            val agentSections = runCatching {
                // If the agent cannot be started, an empty map comes back and collection continues
                // with the bundle path.
                if (agentClient.ensureStarted(target)) {
                    parseBundle(agentClient.snapshot(target))
                } else {
                    emptyMap()
                }
            }
            .onFailure { errors += "agent: ${it.message ?: it.javaClass.simpleName}" }
            .getOrDefault(emptyMap())
            // The status is copied even after a failure, so callers see why the agent gave
            // nothing.
            lastAgentStatus = agentClient.lastStatus
            // An agent snapshot that parses to no sections is handled like a failure.
            if (agentSections.isNotEmpty()) {
                return agentSections
            }
        }
        // The bundle is one shell command whose output carries __TVBOX_SECTION_<label>__ marker
        // lines. A failure yields an empty map, and the caller then runs each command separately.
        return runCatching { parseBundle(adbClient.shell(AdbCommandCatalog.SNAPSHOT_BUNDLE)) }
            .onFailure { errors += "bundle: ${it.message ?: it.javaClass.simpleName}" }
            .getOrDefault(emptyMap())
    }

    // Runs one command on its own; a failure is recorded in errors and yields an empty answer.
    private suspend fun runCommand(label: String, command: String, errors: MutableList<String>): String =
        runCatching { adbClient.shell(command) }
            .onFailure { errors += "$label: ${it.message ?: it.javaClass.simpleName}" }
            .getOrDefault("")

    suspend fun closeApp(packageName: String) {
        // A blank name sends no force-stop at all.
        // A process name such as pkg:service stops its package.
        if (packageName.isNotBlank()) {
            // For example, "com.example.app:remote" force-stops "com.example.app".
            adbClient.shell(AdbCommandCatalog.forceStop(packageName.substringBefore(':')))
        }
    }

    suspend fun clearMemory() {
        adbClient.shell("am kill-all")
    }

    // Asking to free far more space than the device has makes the system trim all app caches.
    suspend fun clearAppCache() {
        adbClient.shell("cmd package trim-caches 999G")
    }

    /**
     * currentBands are the values the caller holds. They fill any field the device cannot supply,
     * and the defaults stand in when the list is empty.
     */
    suspend fun loadMiSoundState(currentBands: List<MiSoundBand> = MiSoundBand.defaults()): MiSoundState {
        // Prints labelled build properties plus up to 20 matching package lines. This gives one
        // text blob that the substring checks below scan without regard to case.
        val profile = adbClient.shell(
            "printf 'manufacturer='; getprop ro.product.manufacturer; " +
                "printf 'model='; getprop ro.product.model; " +
                "printf 'brand='; getprop ro.product.brand; " +
                "printf 'device='; getprop ro.product.device; " +
                "printf 'product='; getprop ro.product.name; " +
                "pm list packages 2>/dev/null | grep -iE 'xiaomi|mitv' | head -20",
        )
        // Detection is by substring only: any property or package line that contains one of the
        // four markers counts.
        val looksLikeMiSoundDevice = profile.contains("xiaomi", ignoreCase = true) ||
            profile.contains("mitv", ignoreCase = true) ||
            profile.contains("mi box", ignoreCase = true) ||
            profile.contains("mibox", ignoreCase = true)
        // On a device that does not match, all three band fields get the caller's bands, or the
        // defaults when that list is empty, and the helper is not installed.
        if (!looksLikeMiSoundDevice) {
            return MiSoundState(
                supported = false,
                enabled = false,
                bands = currentBands.ifEmpty { MiSoundBand.defaults() },
                beforeBands = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value },
                afterBands = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value },
                status = "MiSound не найден в профиле устройства",
            )
        }
        // The helper must be on the device before it is run. Its install script exits with status
        // 1 on a hash mismatch.
        ensureAudioParamTool()
        val raw = runAudioParamTool("get misound_enable misound_geq_level")
        // Counts as enabled only for "misound_enable -> 1" as printed, or "-> true" in any case.
        // Any other value, or a missing line, means off.
        val enabled = "misound_enable -> 1" in raw || "misound_enable -> true" in raw.lowercase()
        // The equalizer is only taken from the HAL when it reports all 12 bands.
        val eq = raw.lineSequence()
            .firstOrNull { it.startsWith("misound_geq_level ->") }
            ?.substringAfter("->")
            ?.split(',', ';', ' ')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.take(12)
            ?: emptyList()
        // Twelve integers on the "misound_geq_level ->" line give bands from those values. More
        // than 12 are cut to 12. Fewer, including a list that drops to 11 after a non-numeric
        // token is skipped, fall back to the caller's bands.
        val levels = if (eq.size == 12) MiSoundBand.defaults(eq) else currentBands.ifEmpty { MiSoundBand.defaults() }
        // beforeBands holds what the device reports when it is readable, otherwise the caller's
        // values.
        val applied = if (eq.size == 12) {
            eq
        } else {
            currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value }
        }
        // On a supported device, afterBands is the caller's current values, or the defaults when
        // that list is empty.
        val recommended = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value }
        return MiSoundState(
            supported = true,
            enabled = enabled,
            bands = levels,
            beforeBands = applied,
            afterBands = recommended,
            status = if (eq.size == 12) "MiSound прочитан" else "MiSound доступен, текущее состояние HAL не отдает",
        )
    }

    suspend fun setMiSoundEnabled(enabled: Boolean) {
        ensureAudioParamTool()
        // The HAL value is written as 1 or 0.
        runAudioParamTool("set misound_enable ${if (enabled) "1" else "0"}")
    }

    suspend fun applyMiSoundBands(bands: List<MiSoundBand>) {
        ensureAudioParamTool()
        // An empty list sends the defaults. More than 12 bands are cut to 12, and each value is
        // clamped to 0..100, so 120, -5, 40 become "100,0,40".
        val serialized = bands.ifEmpty { MiSoundBand.defaults() }
            .take(12)
            .joinToString(",") { it.value.coerceIn(0, 100).toString() }
        // The comma list is single-quoted so the shell passes it to the tool as one argument.
        runAudioParamTool("set misound_geq_level '$serialized'")
    }

    suspend fun showMiSoundScalesOnTv() {
        // Opens the MiSound custom screen in TV settings, presses DOWN four times, then CENTER,
        // then BACK twice. The sleeps let each key land after the UI settles, and all command
        // output is discarded.
        adbClient.shell(
            listOf(
                "am start -n com.android.tv.settings/com.xiaomi.gtv.settings.display.sound.custom.MiSoundCustomActivity >/dev/null 2>&1",
                "sleep 2.4",
                "input keyevent DPAD_DOWN >/dev/null 2>&1",
                "sleep 0.15",
                "input keyevent DPAD_DOWN >/dev/null 2>&1",
                "sleep 0.15",
                "input keyevent DPAD_DOWN >/dev/null 2>&1",
                "sleep 0.15",
                "input keyevent DPAD_DOWN >/dev/null 2>&1",
                "sleep 0.15",
                "input keyevent DPAD_CENTER >/dev/null 2>&1",
                "sleep 2.0",
                "input keyevent BACK >/dev/null 2>&1",
                "sleep 0.25",
                "input keyevent BACK >/dev/null 2>&1",
            ).joinToString("; "),
        )
    }

    // Writes the helper jar to the device only when its checksum differs from the expected one.
    private suspend fun ensureAudioParamTool() {
        // The script hashes the existing jar. Only on a mismatch does it write the embedded base64
        // through a quoted here-document, which the shell does not expand, decode it to the jar,
        // delete the temp file and hash again. If the hash still differs it prints the hash and
        // exits 1, so ls runs only on a match. ${'$'} emits a literal $ inside the Kotlin raw
        // string.
        adbClient.shell(
            """
            tool=/data/local/tmp/tvbox-audio-param-tool.jar
            b64=/data/local/tmp/tvbox-audio-param-tool.jar.b64
            expected=404fa6273618fbdecabeb9c35774f05eb8461c6d1b12845c3da188ff5b563d0f
            current=${'$'}(sha256sum "${'$'}tool" 2>/dev/null | awk '{print ${'$'}1}')
            if [ "${'$'}current" != "${'$'}expected" ]; then
              cat > "${'$'}b64" <<'TVBOX_AUDIO_PARAM_B64'
            UEsDBBQACAgIAIhuy1wAAAAAAAAAAAAAAAAJAAQATUVUQS1JTkYv/soAAAMAUEsHCAAAAAACAAAAAAAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAAFAAAAE1FVEEtSU5GL01BTklGRVNULk1G803My0xLLS7RDUstKs7Mz7NSMNQz4OVyLkpNLElN0XWqBAqY6xnoGVoqaLgm52QWFKcqOKbkF5RkluZq8nLxcgEAUEsHCB2obOpCAAAAQQAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAACwAAAGNsYXNzZXMuZGV4bZbfbxxXFce/d2Z3Zzxe2+N1miZLaNbrkprU9q6dTXZtJ1VDGgvBuo3ikEILD7O71/YkuzObmbVxhRq1ESgqQuIBVKEKqQ0IioTEHwBvlAdeEEhIKA880EqAeIE+pDzxwPfemfWPgNefOeeee+655557d/Z25J5TPdfAmd/n+/c++njvC0u98O+z/z5+5ovr94J3X/+kPwr0AezdrBWQ/v3BAVaQ2CfJlwUwTvlDSv7jBQN4grJpJO1HlF+1gWMmsGABNfI8+TxpkhvkZdIlIXmTfIt8m/yEfEAekn8Rg3GOk7PkKvkK6ZPvkO+S75G3yTvkF+QD8pA8Iv8h5ggwQU6TCrlErpIXyQb5GtkiMblL7pO3yc/IL8mvyW/J78hfyD/IP8kjYrIuE+Qk4VRg6ZAnY0jqM0HctGaqmFPkGJJaHScnSJF8ipwiXK6uH1I9m+ojqW7TyKmQU3GtxJ5L7VY6ZuhvpXal24d8nNTHSfM9YSW55FP7k6mu/Id6ifrJdF2zOmYGi2mUTDpuXj/zqOo1ZLBAaTC7OS1HcYHSpP8SZYbtc3pNBj6j5QjOapnFs3pNSdwcI83qtYzhab2OxG5zfCItPKVlFg2djY1ntMzis3p9JippfiKtFQ7JXzkHbZO5/JHKN6nf0ZYCiuLTuOPaHJsXRaOOgjlTG0dQHcF0Jm/M1CaoH4NBvZiZx8z5pO9yNi9mziV902ZenBYCk2JMtPitKJs2ipky+qUJXEHg5lXsTOCqdVGWXFrzZjFjYqgH7pTyyar2hm5PMldKbsoSIxR0dg1xFvvxs9M6/sYwflbFzx6OcTS2UO0pJRk7aVtc/aSujal3E9wnVSFT75PQH+DDHHRf3x3VJ36UVoOfv9I+K9TZPs9aKs+8WBYOWo6yzUDFd+hfNE5TNzENVSUDBz6lfZ/pHxX5FlEVKWYFCscbxvscdwYFa812rKA0hntwjIaR4Y6/w54a1qzEHmn73xihUK9FH6HMV0nfHWd+9MipNUfgzllZDPXCM8nYpKWqYShZyjLDFs992bZ1ZW09YhZ5uzhiaP0H1JW/rSQzv3/gzxltrI0kM2o/ygarv+YoWwYPkHeU7cdKMoaj2xbe5+rHnJZIdlXNm5yKGX7LlLymJHfY0bk6aa4ua5f0P6/7p9J4Lt57LP4DzL48/d753JewBienT4+V5Gvp8RbyuhZ1LTPqZOjc76s24yT9Fms1Wx0zjq5X+dmP5WnoGjlpjVy88VieR/J3J/XbRMW38DCXE7M/H0ebtkvM40+UT/HkGXgg8Il4FuPr/sei4IqzE7d40LkAgblbb/30LWNUPDn+oTjlXhQnJsTTrhGKyvjFBcFZRPqONPT3f0JLi0NF+s5O3heZ0vxzJTjqefX69Zeul5BTengbxgr1i37gD56DuISpyzsdP7zmRV7vRhh2F255ux5EE27zaMcqjGYTZpOPk00v6ESh36m0w2Agg0HlipJ7g1Wc2u/qyY7vVXSMdS/wtmS0iqn93jCuNMOwr4xPNNWUFT+sXIv8YLAxiKTXW8VkYu56wVblSteL41UUDpleat2S7cFRG4f6wdYq83vc9rkdv9tRkx1xfy0eyN5+Atp2YzsKv+61unIVxUPmSG52OV1lXQ62w84qxE0YN5sQr8B4pYnCq/+b69Sr/yfZI8ZhtsW0Jgtev79wuT3wd/3Ba8xDeh3kaJNBB1lP1RGOFpeCnW4X4+2k5qW2txPL0kFbRlEY8Sim7cQ7J+/seN0Y1mYYvej1JMwtOYDNxxU1PNFU5nCorcs45o5hROtqybCo6oFjVPShkAMZxXDZTAqZnoFDlg0Z7fptiZwf7Ia3JTI9zw9ghjsDTPYj2fciuU5LchBg9dX2d+kQM7UMHyWMxUcmc2IdVw2CPQiTCuJdcffuC41vlFte+zaLVV4pd+Reea7cDnt9v+sN/DCY74UdyY5IdqUXS3Zue/F8e1u2b8c7vbi8ssniyLlyzw/mvb5fXlm6MFeOt735RQ7y6l5nseHVq7UL1VZ9eblTrTWWZG253l6sLnv1863N+ubyYkdF3WWWnI6DGguL1YXl+Y7cLb+uf4zw5huZ39jC+X5OjPzZTu8kw9/3oRzeVdV3enhfNXFwZ83g4N6q7lXDu2sOB/dXUUrGqDusmerqfiDcg7uYUUrmUndcvrb0WH2ncBNd3Zv/C1BLBwgxzRDAagYAAHALAABQSwECFAAUAAgICACIbstcAAAAAAIAAAAAAAAACQAEAAAAAAAAAAAAAAAAAAAATUVUQS1JTkYv/soAAFBLAQIUABQACAgIAIhuy1wdqGzqQgAAAEEAAAAUAAAAAAAAAAAAAAAAAD0AAABNRVRBLUlORi9NQU5JRkVTVC5NRlBLAQIUABQACAgIAIhuy1wxzRDAagYAAHALAAALAAAAAAAAAAAAAAAAAMEAAABjbGFzc2VzLmRleFBLBQYAAAAAAwADALYAAABkBwAAAAA=
            TVBOX_AUDIO_PARAM_B64
              base64 -d "${'$'}b64" > "${'$'}tool"
              rm -f "${'$'}b64"
              current=${'$'}(sha256sum "${'$'}tool" 2>/dev/null | awk '{print ${'$'}1}')
            fi
            if [ "${'$'}current" != "${'$'}expected" ]; then
              echo "audio-param-tool hash mismatch: ${'$'}current"
              exit 1
            fi
            ls -l "${'$'}tool"
            """.trimIndent(),
        )
    }

    private suspend fun runAudioParamTool(arguments: String): String {
        // Runs the AudioParamTool class from the jar by putting the jar on CLASSPATH for
        // app_process. Arguments are inserted into the command line unquoted, so applyMiSoundBands
        // quotes its value list itself.
        return adbClient.shell("CLASSPATH=/data/local/tmp/tvbox-audio-param-tool.jar app_process /system/bin AudioParamTool $arguments")
    }

    /**
     * Splits a sectioned dump into label-to-text entries. Lines before the first marker are
     * dropped, and a repeated label appends to its earlier text. Labels must be lowercase letters
     * only, so a marker with digits or underscores is treated as content. For example,
     * "__TVBOX_SECTION_sdk__\n33" gives {"sdk": "33"}.
     */
    private fun parseBundle(raw: String): Map<String, String> {
        val result = mutableMapOf<String, StringBuilder>()
        var current: String? = null
        raw.lineSequence().forEach { line ->
            val match = Regex("^__TVBOX_SECTION_([a-z]+)__$").find(line.trim())
            if (match != null) {
                current = match.groupValues[1]
                // Creating the entry at the marker keeps an empty section in the map as "".
                // queryFallback treats that as blank and runs the command on its own.
                result.getOrPut(current.orEmpty()) { StringBuilder() }
                return@forEach
            }
            val section = current ?: return@forEach
            result.getOrPut(section) { StringBuilder() }.appendLine(line)
        }
        // trimEnd removes the newline that appendLine adds after the last line of each section.
        return result.mapValues { it.value.toString().trimEnd() }
    }

    private fun parseUptime(raw: String): String {
        // The first field of /proc/uptime is seconds with a fraction. For example, "93784.52 …"
        // gives 93784 s, which becomes 26 h and 3 min, shown as "26ч 3м". Days are not split out,
        // and unreadable input gives "Нет данных".
        val seconds = raw.trim().split(" ").firstOrNull()?.toDoubleOrNull()?.toLong() ?: return "Нет данных"
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return "${hours}ч ${minutes}м"
    }

    private fun parseMemory(raw: String): ResourceSummary {
        val values = raw
            .lineSequence()
            .mapNotNull { line ->
                val name = line.substringBefore(":").trim()
                // A line such as "MemTotal:  3914020 kB" yields MemTotal = 3914020. Lines without
                // a numeric first token after the colon are skipped.
                val value = line.substringAfter(":").trim().substringBefore(" ").toLongOrNull()
                value?.let { name to it }
            }
            .toMap()
        // Converts kB to MB by integer division, so 3914020 becomes 3822. A missing key counts as
        // 0.
        val totalMb = values["MemTotal"].orZeroMb()
        val availableMb = values["MemAvailable"].orZeroMb()
        // Clamped at zero. If MemAvailable is missing, available is 0 and used equals the total.
        val usedMb = (totalMb - availableMb).coerceAtLeast(0)
        return ResourceSummary("ОЗУ", usedMb, availableMb, totalMb)
    }

    /**
     * df -k output: the header is skipped, and fields 1 to 3 of the first data row are total, used
     * and available in KB. For example, "/dev/block/dm-5 26615112 4211080 22272648 16% /data"
     * gives 25991, 4112 and 21750 MB.
     */
    private fun parseStorage(raw: String): ResourceSummary {
        val line = raw
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .drop(1)
            .firstOrNull() ?: return ResourceSummary.empty("Хранилище")
        val parts = line.split(Regex("\\s+"))
        // A row with fewer than four fields gives the empty storage summary instead of reading
        // past the end of the row.
        if (parts.size < 4) return ResourceSummary.empty("Хранилище")
        val totalMb = parts[1].toLongOrNull().orZeroMb()
        val usedMb = parts[2].toLongOrNull().orZeroMb()
        val freeMb = parts[3].toLongOrNull().orZeroMb()
        return ResourceSummary("Хранилище", usedMb, freeMb, totalMb)
    }

    private fun parseTemperatureSet(
        raw: String,
        selectedCpuSensor: String?,
        selectedGpuSensor: String?,
        selectedMemorySensor: String?,
    ): TemperatureSet {
        // The HAL pattern needs mValue before mName on the same line. The sysfs pattern must match
        // a whole "name=value" line.
        val halRegex = Regex("""mValue=([-0-9.]+).*mName=([^},]+)""")
        val sysfsRegex = Regex("""^([^=\n]+)=([-0-9.]+)$""")
        // Keeps the hottest reading for each sensor name.
        val all = raw
            .lineSequence()
            .mapNotNull { line -> parseTemperatureLine(line, halRegex, sysfsRegex) }
            .filter { isPlausibleTemperature(it) }
            .groupBy { it.name }
            .map { (_, group) -> group.maxBy { it.celsius } }
            .toList()

        // When no name matches a CPU keyword, CPU falls back to the generic thermal zones. GPU and
        // memory stay without a reading when nothing matches them.
        val cpuSelected = all.cpuReadings().ifEmpty { all.genericThermalReadings() }
        // Each summary uses the chosen sensor if it is in that category, otherwise the hottest
        // reading. The full list is passed along too, so the user can pick from it.
        return TemperatureSet(
            selectTemperature(title = "CPU", readings = cpuSelected, selectedSensorName = selectedCpuSensor),
            selectTemperature(title = "GPU", readings = all.gpuReadings(), selectedSensorName = selectedGpuSensor),
            selectTemperature(title = "Память", readings = all.memoryReadings(), selectedSensorName = selectedMemorySensor),
            all,
        )
    }

    // HAL lines carry the value in group 1 and the sensor name in group 2; sysfs lines the other way round.
    private fun parseTemperatureLine(line: String, halRegex: Regex, sysfsRegex: Regex): TemperatureReading? {
        val trimmed = line.trim()
        // The HAL pattern is tried first, so a line that matches both patterns is read as a HAL
        // line.
        halRegex
            .find(trimmed)
            ?.let { match ->
                return TemperatureReading(
                    name = match.groupValues[2].trim(),
                    celsius = normalizeTemperature(match.groupValues[1]),
                )
            }
        sysfsRegex
            .find(trimmed)
            ?.let { match ->
                return TemperatureReading(
                    name = match.groupValues[1].trim(),
                    celsius = normalizeTemperature(match.groupValues[2]),
                )
            }
        return null
    }

    /**
     * Rejects the 0 that unreadable values produce, negative values, and anything at 150 °C or
     * above.
     */
    private fun isPlausibleTemperature(reading: TemperatureReading): Boolean = reading.celsius > 0f && reading.celsius < 150f

    // Values above 1000 are millidegrees.
    private fun normalizeTemperature(raw: String): Float {
        // Unreadable text gives 0, which the plausibility check then rejects.
        val numeric = raw.trim().toFloatOrNull() ?: return 0f
        // "45000" becomes 45.0. A value of exactly 1000 is not divided, so it stays 1000 and is
        // then rejected as implausible.
        return if (numeric > 1000f) numeric / 1000f else numeric
    }

    private fun selectTemperature(
        title: String,
        readings: List<TemperatureReading>,
        selectedSensorName: String?,
    ): TemperatureSummary {
        // If the chosen name is no longer among the readings, for example because a sensor
        // disappeared, the hottest is used. With no readings, both the temperature and the sensor
        // name are null.
        val selected = selectedSensorName?.let { selected -> readings.firstOrNull { it.name == selected } } ?: readings.maxByOrNull { it.celsius }
        return TemperatureSummary(title, selected?.celsius, readings, selected?.name)
    }

    private fun List<TemperatureReading>.cpuReadings(): List<TemperatureReading> = filter {
        // A name qualifies through "cpu", "soc" or the short substring "ap" unless it also
        // contains gpu, ddr or mem. For example, "ap_thermal" counts as CPU and "cpu_gpu" does
        // not.
        val name = it.name.lowercase()
        (name.contains("cpu") || name.contains("soc") || name.contains("ap")) &&
            !name.contains("gpu") &&
            !name.contains("ddr") &&
            !name.contains("mem")
    }

    private fun List<TemperatureReading>.gpuReadings(): List<TemperatureReading> = filter {
        val name = it.name.lowercase()
        name.contains("gpu") || name.contains("mali") || name.contains("vpu")
    }

    private fun List<TemperatureReading>.memoryReadings(): List<TemperatureReading> = filter {
        val name = it.name.lowercase()
        name.contains("ddr") || name.contains("mem") || name.contains("memory") || name.contains("dram")
    }

    private fun List<TemperatureReading>.genericThermalReadings(): List<TemperatureReading> {
        val specific = filter {
            val name = it.name.lowercase()
            name.contains("thermal") || name.contains("temp") || name.contains("zone")
        }
        // If no name mentions thermal, temp or zone, every reading becomes a CPU candidate.
        return specific.ifEmpty { this }
    }

    /**
     * Collects names that start with OMX. or c2., in any case, removes duplicates and keeps at
     * most 80. A name counts as hardware unless it contains google, android, sw or software. For
     * example, "c2.android.avc.decoder" is software and "OMX.vendor.avc.decoder" is hardware.
     */
    private fun parseCodecs(raw: String): List<CodecInfo> = Regex("""\b(?:OMX|c2)\.[A-Za-z0-9._-]+""", RegexOption.IGNORE_CASE)
        .findAll(raw)
        .map { it.value.trim() }
        .distinct()
        .take(80)
        .map { codec ->
            val lower = codec.lowercase()
            CodecInfo(
                name = codec,
                hardware = !lower.contains("google") &&
                    !lower.contains("android") &&
                    !lower.contains("sw") &&
                    !lower.contains("software"),
            )
        }
        .toList()

    private fun parseCertificates(raw: String): List<String> {
        // Lines are trimmed, blanks are dropped and duplicates removed before any checks, so
        // marker lines stay in the list.
        val lines = raw.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().toList()
        val widevineLines = lines.filter { it.contains("widevine", ignoreCase = true) }
        // Takes the version from the first filtered line that has a version, ver or drm.version
        // token followed by a digit.
        val widevineVersion = widevineLines.firstNotNullOfOrNull { line ->
            Regex("""(?:version|ver|drm\.version)[^0-9A-Za-z]*([0-9][0-9A-Za-z._-]*)""", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }
        // Searches every line, not only the filtered ones. For example, "securityLevel: L1" gives
        // "L1".
        val securityLevel = lines.firstNotNullOfOrNull { line ->
            Regex("""(?:security.?level|level)[^L0-9]*(L[0-9])""", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }
        // Any line mentioning drm, other than the __DRM__ marker, counts as Widevine being present,
        // even without a version.
        val hasWidevine = widevineLines.isNotEmpty() || lines.any { it != "__DRM__" && it.contains("drm", ignoreCase = true) }
        // Takes the rest of the first line that contains "versionName=", wherever it appears in
        // the output. For example, "versionName=8.1.0" gives "8.1.0".
        val netflixVersion = lines.mapNotNull { line ->
            line.substringAfter("versionName=", missingDelimiterValue = "").takeIf { it.isNotBlank() }
        }.firstOrNull()
        val hasNetflix = netflixVersion != null || lines.any { it.contains("com.netflix.ninja", ignoreCase = true) }
        val hasEsn = lines.any { it.contains("intent.action.ESN", ignoreCase = true) || it.contains("permission.ESN", ignoreCase = true) }

        // Returns three lines. In each one, the more specific branch wins, and "NONE" is shown
        // only when nothing matched.
        return listOf(
            "Widevine DRM: " + when {
                widevineVersion != null && securityLevel != null -> "версия $widevineVersion, уровень $securityLevel"
                widevineVersion != null -> "версия $widevineVersion"
                securityLevel != null -> "уровень $securityLevel, версия не раскрыта системой"
                hasWidevine -> "обнаружен, версия не раскрыта системой"
                else -> "NONE"
            },
            "Netflix ESN: " + when {
                hasNetflix && hasEsn -> "есть ESN-интерфейс, чтение защищено системным разрешением"
                hasNetflix -> "Netflix установлен, ESN не раскрыт"
                else -> "NONE"
            },
            if (netflixVersion != null) "Netflix: версия приложения $netflixVersion" else "Netflix: NONE",
        )
    }

    private fun describeDisplay(raw: String): String {
        // Blank output, such as a failed or timed-out dumpsys, becomes "NONE".
        if (raw.isBlank()) return "NONE"
        val lower = raw.lowercase()
        // The first marker is checked first, so a dump that mentions both kinds gets the first
        // text.
        val hdr = when {
            "dolby" in lower -> "HDR: Dolby Vision упоминается системой"
            "hdr10" in lower || "hdr" in lower -> "HDR: поддержка HDR упоминается системой"
            else -> "HDR: явных данных нет"
        }
        // Picks the first WxH pair with sides of 3 to 5 digits, such as "1920 x 1080", the first
        // rate with 2 or 3 digits, such as "60.0 Hz", and the text after colorMode. Lines whose
        // pattern does not match are omitted.
        val compact = listOfNotNull(
            Regex("""(\d{3,5})\s*x\s*(\d{3,5})""").find(raw)?.value?.let { "Разрешение/режим: $it" },
            Regex("""(\d{2,3}(?:\.\d+)?)\s*Hz""", RegexOption.IGNORE_CASE).find(raw)?.value?.let { "Частота: $it" },
            hdr,
            Regex("""colorMode\s*=?\s*([A-Za-z0-9_ -]+)""").find(raw)?.groupValues?.getOrNull(1)?.trim()?.let {
                "Цветовой режим: $it"
            },
        ).joinToString("\n")
        return compact.ifBlank { raw.lineSequence().take(8).joinToString("\n") }
    }

// Parsing helpers turn raw shell output about audio outputs, top processes,
// the foreground app and the media session into domain objects.
    private fun describeAudio(raw: String): String {
        // Blank output becomes "NONE".
        if (raw.isBlank()) return "NONE"
        val normalized = raw.lowercase()
        val outputs = buildList {
            if ("hdmi" in normalized) add("HDMI")
            // Every check is a plain substring check on the lowercased dump, so one word can add
            // more than one entry.
            if ("bluetooth" in normalized || "a2dp" in normalized) add("Bluetooth")
            if ("speaker" in normalized) add("Динамик")
            if ("spdif" in normalized || "iec" in normalized) add("SPDIF/IEC")
        }
        val formats = buildList {
            if ("dolby" in normalized || "ac3" in normalized) add("Dolby/AC3")
            // "eac3" also contains "ac3", so output that mentions eac3 lists both Dolby/AC3 and
            // E-AC3.
            if ("eac3" in normalized) add("E-AC3")
            if ("dts" in normalized) add("DTS")
            if ("pcm" in normalized) add("PCM")
        }
        // An empty category is shown as "не определены".
        return listOf(
            "Выходы: ${outputs.distinct().ifEmpty { listOf("не определены") }.joinToString(", ")}",
            "Форматы: ${formats.distinct().ifEmpty { listOf("не определены") }.joinToString(", ")}"
        ).joinToString("\n")
    }

    private fun parseTop(raw: String): List<RunningApp> {
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            // Rows need at least five tokens and a numeric PID, which skips headers and summary
            // lines.
            if (parts.size < 5) return@mapNotNull null
            if (parts[0].toIntOrNull() == null) return@mapNotNull null

            // top output format varies. Find CPU percentage token first.
            val compactFormat = parts.getOrNull(2)?.contains("%") == true
            // The compact layout is used when token 2 contains %. Otherwise the first token ending
            // in % from index 2 onward is the CPU. The CPU must not be the last token, or no name
            // would remain.
            val cpuIndex = if (compactFormat) 2 else parts.indexOfFirstFrom(2) { it.endsWith("%") }
            if (cpuIndex < 0 || cpuIndex >= parts.lastIndex) return@mapNotNull null

            val memoryIndex = if (compactFormat) 3 else {
                // Memory is the first size-like token after the CPU, such as "512M", "1.2G" or
                // "20480". If there is none, it is the token right after the CPU.
                parts.indexOfFirstFrom(cpuIndex + 1) { it.matches(Regex("\\d+(?:\\.\\d+)?[KMG]?")) }.takeIf { it > cpuIndex } ?: (cpuIndex + 1)
            }
            val name = if (compactFormat) {
                // For example, "1234 u0_a55 12.5% 210M com.example.app" gives CPU "12.5%", memory
                // "210M" and name "com.example.app".
                parts.drop(4).joinToString(" ").ifBlank { parts.last() }
            } else {
                parts.drop((memoryIndex + 1).coerceAtMost(parts.lastIndex)).joinToString(" ").ifBlank { parts.last() }
            }
            // Drops idle summary rows, and rows whose name equals the PID, which means no real
            // name was found.
            if (name.contains("%idle", ignoreCase = true) || name == parts[0]) return@mapNotNull null
            val health = processHealthStatus(parts[cpuIndex], parts[memoryIndex], name)
            RunningApp(
                pid = parts[0],
                user = parts[1],
                cpu = parts[cpuIndex],
                memory = parts[memoryIndex],
                name = name,
                displayName = friendlyProcessName(name),
                healthStatus = health.first,
                healthReason = health.second
            )
        }.toList()
    }

    /**
     * Returns -1 when no element from startIndex onward matches.
     */
    private fun List<String>.indexOfFirstFrom(startIndex: Int, predicate: (String) -> Boolean): Int {
        for (index in startIndex until size) {
            if (predicate(this[index])) return index
        }
        return -1
    }

    private fun friendlyProcessName(raw: String): String {
        // Keeps the last path segment. Known names are matched by substring in map order, so
        // "/system/bin/surfaceflinger" becomes "Графический сервер". An unknown name such as
        // "com.example.player_app" becomes "example player app".
        val clean = raw.substringAfterLast("/")
        val known = mapOf(
            "system_server" to "Android System",
            "com.google.android.tvlauncher" to "Главный экран Google TV",
            "com.netflix.ninja" to "Netflix",
            "org.jellyfin.androidtv" to "Jellyfin",
            "com.google.android.youtube.tv" to "YouTube",
            "android.hardware.media.c2" to "Медиа-декодер",
            "audioserver" to "Аудиосервер",
            "surfaceflinger" to "Графический сервер",
            "zygote" to "Android Runtime",
            "mediaserver" to "Медиасервер"
        )
        known.firstNotNullOfOrNull { (key, value) ->
            if (clean.contains(key, ignoreCase = true)) value else null
        }?.let { return it }
        return clean.removePrefix("com.")
            .replace('.', ' ')
            .replace('_', ' ')
            .trim()
            .ifBlank { raw }
    }

    private fun processHealthStatus(cpu: String, memory: String, name: String): Pair<String, String> {
        val normalized = name.lowercase()
        // Name markers are checked before load, so a defunct process is reported as hung whatever
        // its numbers are.
        if ("defunct" in normalized || "zombie" in normalized || "not responding" in normalized) {
            return "ЗАВИС" to "процесс выглядит зависшим"
        }
        // The CPU check runs before memory, so "85%" marks the process as over-consuming and the
        // reason cites CPU even when RAM is also high. An unreadable value counts as 0.
        val cpuValue = cpu.trimEnd('%').toFloatOrNull() ?: 0f
        val memoryMb = memoryToMb(memory)
        return when {
            cpuValue >= 80f -> "ПЕРЕПОТРЕБЛЯЕТ" to "CPU $cpu"
            memoryMb >= 700f -> "ПЕРЕПОТРЕБЛЯЕТ" to "RAM ${memoryMb.toInt()} MB"
            else -> "ЗДОРОВ" to "нагрузка в норме"
        }
    }

    /**
     * Reads the unit from the suffix. A bare number is taken as MB, "1.2G" becomes 1228.8, and
     * "716800K" becomes 700, which reaches the RAM threshold.
     */
    private fun memoryToMb(value: String): Float {
        val normalized = value.trim().lowercase()
        val number = normalized.filter { it.isDigit() || it == '.' }.toFloatOrNull() ?: return 0f
        return when {
            normalized.endsWith("g") || normalized.endsWith("gb") -> number * 1024f
            normalized.endsWith("k") || normalized.endsWith("kb") -> number / 1024f
            else -> number
        }
    }

    private fun parseForegroundApp(raw: String): ForegroundApp {
        // Takes the first package/activity pair in the text. For example, "… u0
        // com.example.tv/.MainActivity t12" gives package "com.example.tv" and activity
        // ".MainActivity".
        val component = Regex("([a-zA-Z0-9_.]+)/(?:[a-zA-Z0-9_.$]+)").find(raw)?.value
        return if (component != null) {
            ForegroundApp(
                packageName = component.substringBefore("/"),
                activity = component.substringAfter("/")
            )
        } else {
            ForegroundApp.empty()
        }
    }

    private fun parseMediaPlayback(raw: String): MediaPlayback {
        // Splits the dump at the "Sessions Stack" header and at each "Session N:" line. It takes
        // the first block that mentions state=3, state=PlaybackState or PLAYING. Failing that, it
        // uses one matching line prefixed with "state=".
        val sessionBlock = raw
            .split(Regex("(?m)^\\s*Sessions Stack"))
            .flatMap { Regex("(?m)^\\s*Session \\d+:").split(it) }
            .firstOrNull {
                it.contains("state=3", ignoreCase = true) ||
                    Regex("state=PlaybackState", RegexOption.IGNORE_CASE).containsMatchIn(it) ||
                    it.contains("PLAYING", ignoreCase = true)
            }
            ?: raw.lineSequence().firstOrNull {
                it.contains("state=3", ignoreCase = true) || it.contains("PLAYING", ignoreCase = true)
            }?.let { "state=$it" }
        if (sessionBlock.isNullOrBlank()) return MediaPlayback.empty()

        // The app name is the package= value, else a token after ownerPid=, else a fixed label.
        val packageName = Regex("package=([a-zA-Z0-9_.]+)").find(sessionBlock)?.groupValues?.getOrNull(1)
            ?: Regex("ownerPid=.*?([a-zA-Z0-9_.]+)").find(sessionBlock)?.groupValues?.getOrNull(1)
            ?: "Медиа-сессия"

        // state is the first line that contains "state", and description the first line that
        // mentions description or metadata. A missing line becomes empty text.
        return MediaPlayback(
            appName = packageName,
            state = sessionBlock.lineSequence()
                .firstOrNull { "state" in it.lowercase() }
                ?.trim()
                .orEmpty(),
            description = sessionBlock.lineSequence()
                .firstOrNull { it.contains("description", ignoreCase = true) || it.contains("metadata", ignoreCase = true) }
                ?.trim()
                .orEmpty()
        )
    }

    /**
     * Converts KB to MB by integer division, with null counted as 0, so 2047 becomes 1.
     */
    private fun Long?.orZeroMb(): Long = (this ?: 0L) / 1024L

    private companion object {
        private val cpuRegex = Regex("Cpu\\(s\\):\\s*([0-9]+(?:[\\.,][0-9]+)?)%\\s*us", RegexOption.IGNORE_CASE)
        private val ramRegex = Regex("KiB Mem\\s*:\\s*([0-9]+)\\s+total", RegexOption.IGNORE_CASE)
        private val ramFreeRegex = Regex("KiB Mem\\s*:\\s*[0-9]+\\s+total,\\s*[0-9]+\\s+free", RegexOption.IGNORE_CASE)
        private val ramFreeThroughBuffersCacheRegex = Regex("used\\s+([0-9]+)\\s+free", RegexOption.IGNORE_CASE)
    }
}
