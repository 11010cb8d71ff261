package com.draradex.companion.data

import com.draradex.companion.domain.ForegroundApp
import com.draradex.companion.domain.MediaPlayback
import com.draradex.companion.domain.RunningApp

// Parsing helpers turn raw shell output about audio outputs, top processes,
// the foreground app and the media session into domain objects.
class MonitoringRepository(
    private val tcpClient: AdbTcpClient = AdbTcpClient()
) {

    private fun describeAudio(raw: String): String {
        if (raw.isBlank()) return "NONE"
        val normalized = raw.lowercase()
        val outputs = buildList {
            if ("hdmi" in normalized) add("HDMI")
            if ("bluetooth" in normalized || "a2dp" in normalized) add("Bluetooth")
            if ("speaker" in normalized) add("Динамик")
            if ("spdif" in normalized || "iec" in normalized) add("SPDIF/IEC")
        }
        val formats = buildList {
            if ("dolby" in normalized || "ac3" in normalized) add("Dolby/AC3")
            if ("eac3" in normalized) add("E-AC3")
            if ("dts" in normalized) add("DTS")
            if ("pcm" in normalized) add("PCM")
        }
        return listOf(
            "Выходы: ${outputs.distinct().ifEmpty { listOf("не определены") }.joinToString(", ")}",
            "Форматы: ${formats.distinct().ifEmpty { listOf("не определены") }.joinToString(", ")}"
        ).joinToString("\n")
    }

    private fun parseTop(raw: String): List<RunningApp> {
        return raw.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 5) return@mapNotNull null
            // Header rows are skipped because their first token is not a numeric pid.
            if (parts[0].toIntOrNull() == null) return@mapNotNull null

            // top output format varies. Find CPU percentage token first.
            val compactFormat = parts.getOrNull(2)?.contains("%") == true
            // Some top layouts put the CPU percentage in the third column, so memory sits in the
            // fourth and the name starts at the fifth. Other layouts search for the first "%"
            // token from the third column onward.
            val cpuIndex = if (compactFormat) 2 else parts.indexOfFirstFrom(2) { it.endsWith("%") }
            // The CPU token must come before the last token so that a memory column and a name can
            // follow it.
            if (cpuIndex < 0 || cpuIndex >= parts.lastIndex) return@mapNotNull null

            val memoryIndex = if (compactFormat) 3 else {
                // A -1 result fails takeIf, and the fallback cpuIndex + 1 stays in bounds because
                // of the check above.
                parts.indexOfFirstFrom(cpuIndex + 1) { it.matches(Regex("\\d+(?:\\.\\d+)?[KMG]?")) }.takeIf { it > cpuIndex } ?: (cpuIndex + 1)
            }
            val name = if (compactFormat) {
                parts.drop(4).joinToString(" ").ifBlank { parts.last() }
            } else {
                // If memory is the last token, coerceAtMost makes the name the last token.
                parts.drop((memoryIndex + 1).coerceAtMost(parts.lastIndex)).joinToString(" ").ifBlank { parts.last() }
            }
            // Drops the "%idle" summary row and rows where no name follows the pid.
            if (name.contains("%idle", ignoreCase = true) || name == parts[0]) return@mapNotNull null
            val health = processHealthStatus(parts[cpuIndex], parts[memoryIndex], name)
            RunningApp(
                pid = parts[0],
                user = parts[1],
                cpuPercent = parts[cpuIndex],
                memoryPercent = parts[memoryIndex],
                args = name,
                friendlyName = friendlyProcessName(name),
                health = health.first,
                healthDetail = health.second
            )
        }.toList()
    }

    private fun List<String>.indexOfFirstFrom(startIndex: Int, predicate: (String) -> Boolean): Int {
        for (index in startIndex until size) {
            if (predicate(this[index])) return index
        }
        return -1
    }

    private fun friendlyProcessName(raw: String): String {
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
        // Keys are tried in insertion order, and the first substring match wins. For example,
        // "com.google.android.youtube.tv:svc" maps to YouTube.
        known.firstNotNullOfOrNull { (key, value) ->
            if (clean.contains(key, ignoreCase = true)) value else null
        }?.let { return it }
        // "com.example.my_app" becomes "example my app".
        return clean.removePrefix("com.")
            .replace('.', ' ')
            .replace('_', ' ')
            .trim()
            .ifBlank { raw }
    }

    private fun processHealthStatus(cpu: String, memory: String, name: String): Pair<String, String> {
        val normalized = name.lowercase()
        if ("defunct" in normalized || "zombie" in normalized || "not responding" in normalized) {
            return "ЗАВИС" to "процесс выглядит зависшим"
        }
        // An unparsable CPU value counts as 0 and never triggers the CPU limit.
        val cpuValue = cpu.trimEnd('%').toFloatOrNull() ?: 0f
        val memoryMb = memoryToMb(memory)
        return when {
            // CPU is checked first, so when both limits are exceeded the detail names CPU.
            cpuValue >= 80f -> "ПЕРЕПОТРЕБЛЯЕТ" to "CPU $cpu"
            memoryMb >= 700f -> "ПЕРЕПОТРЕБЛЯЕТ" to "RAM ${memoryMb.toInt()} MB"
            else -> "ЗДОРОВ" to "нагрузка в норме"
        }
    }

    private fun memoryToMb(value: String): Float {
        val normalized = value.trim().lowercase()
        // "1.5G" keeps "1.5" and gives 1536 MB. "512K" gives 0.5 MB. A value with no suffix or a
        // "%" suffix is taken as MB as it stands.
        val number = normalized.filter { it.isDigit() || it == '.' }.toFloatOrNull() ?: return 0f
        return when {
            normalized.endsWith("g") || normalized.endsWith("gb") -> number * 1024f
            normalized.endsWith("k") || normalized.endsWith("kb") -> number / 1024f
            else -> number
        }
    }

    private fun parseForegroundApp(raw: String): ForegroundApp {
        // The activity part allows "$" for nested classes. The package part does not.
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
        // The output is split on the stack header and then on each "Session N:" heading, and the
        // first chunk that looks like it is playing is kept.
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

        val packageName = Regex("package=([a-zA-Z0-9_.]+)").find(sessionBlock)?.groupValues?.getOrNull(1)
            ?: Regex("ownerPid=.*?([a-zA-Z0-9_.]+)").find(sessionBlock)?.groupValues?.getOrNull(1)
            ?: "Медиа-сессия"

        return MediaPlayback(
            packageName = packageName,
            state = sessionBlock.lineSequence()
                .firstOrNull { "state" in it.lowercase() }
                ?.trim()
                .orEmpty(),
            metadata = sessionBlock.lineSequence()
                .firstOrNull { it.contains("description", ignoreCase = true) || it.contains("metadata", ignoreCase = true) }
                ?.trim()
                .orEmpty()
        )
    }

    /**
     * Converts KiB to MiB with integer division. Null gives 0.
     */
    private fun Long?.orZeroMb(): Long = (this ?: 0L) / 1024L

    private companion object {
        /**
         * Accepts either "." or "," as the decimal separator.
         */
        private val cpuRegex = Regex("Cpu\\(s\\):\\s*([0-9]+(?:[\\.,][0-9]+)?)%\\s*us", RegexOption.IGNORE_CASE)
        private val ramRegex = Regex("KiB Mem\\s*:\\s*([0-9]+)\\s+total", RegexOption.IGNORE_CASE)
        private val ramFreeRegex = Regex("KiB Mem\\s*:\\s*[0-9]+\\s+total,\\s*[0-9]+\\s+free", RegexOption.IGNORE_CASE)
        private val ramFreeThroughBuffersCacheRegex = Regex("used\\s+([0-9]+)\\s+free", RegexOption.IGNORE_CASE)
    }
}
