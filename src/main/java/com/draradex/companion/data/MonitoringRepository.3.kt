package com.draradex.companion.data

import com.draradex.companion.domain.DeviceIdentity
import com.draradex.companion.domain.MetricSnapshot
import com.draradex.companion.domain.SystemInfo

class MonitoringRepository {

    private var lastCollectionErrors: List<String> = emptyList()

    suspend fun collectSnapshot(
        selectedCpuSensor: String?,
        selectedGpuSensor: String?,
        selectedMemorySensor: String?
    ): MetricSnapshot {
        // Shared by batch collection and every fallback, so one snapshot gathers all command
        // failures.
        val errors = mutableListOf<String>()

        val sections = collectSections(errors)

        // Берёт раздел из пакетного сбора, а при пустом ответе выполняет команду отдельно.
        suspend fun queryFallback(label: String, command: String): String =
            sections[label]?.takeIf { it.isNotBlank() } ?: runCommand(label, command, errors)

        // getprop values are trimmed so the trailing newline does not end up in the identity
        // fields.
        val model = queryFallback("model", "getprop ro.product.model").trim()
        val manufacturer = queryFallback("manufacturer", "getprop ro.product.manufacturer").trim()
        val android = queryFallback("android", "getprop ro.build.version.release").trim()
        val sdk = queryFallback("sdk", "getprop ro.build.version.sdk").trim()
        val abi = queryFallback("abi", "getprop ro.product.cpu.abi").trim()
        val uptime = queryFallback("uptime", "cat /proc/uptime")
        val memory = queryFallback("memory", "cat /proc/meminfo")
        val storage = queryFallback("storage", "df -k /data")
        val thermalService = queryFallback("thermal", "dumpsys thermalservice")
        // Zones with no readable temp are skipped. When type can't be read, the directory name is
        // used, and the -d test skips the literal pattern left when no zone exists.
        val thermalSysfs = queryFallback(
            "thermalsysfs",
            "for z in /sys/class/thermal/thermal_zone*; do [ -d \"\$z\" ] || continue; n=\$(cat \"\$z/type\" 2>/dev/null || basename \"\$z\"); t=\$(cat \"\$z/temp\" 2>/dev/null); [ -n \"\$t\" ] && echo \"\$n=\$t\"; done"
        )
        val top = queryFallback("top", "top -b -n 1 -o PID,USER,CPU,RES,NAME -m 12")
        val packages = queryFallback("packages", "pm list packages -3")
        // timeout keeps a slow dumpsys from stalling the whole snapshot, and head caps the lines
        // kept.
        val foreground = queryFallback(
            "foreground",
            "timeout 3 dumpsys activity activities | grep -E 'topResumedActivity|mResumedActivity|ResumedActivity' | head -5"
        )
        val mediaSession = queryFallback("media", "timeout 3 dumpsys media_session")
        val codecs = queryFallback("codecs", "timeout 4 dumpsys media.codec")
        // The __DRM__ and __NETFLIX__ markers split the output into sections. || true gives each
        // group a zero status even when grep matches nothing.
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

        // Assigned only after every fallback has run, so the list also holds failures from
        // commands retried one by one.
        lastCollectionErrors = errors

        // Blank values get placeholders, so an identity field is never shown empty.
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
}
