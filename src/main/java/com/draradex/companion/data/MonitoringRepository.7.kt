package com.draradex.companion.data

import com.draradex.companion.domain.CodecInfo
import com.draradex.companion.domain.TemperatureReading
import com.draradex.companion.domain.TemperatureSummary

class MonitoringRepository {
    // HAL lines carry the value in group 1 and the sensor name in group 2; sysfs lines the other way round.
    private fun parseTemperatureLine(line: String, halRegex: Regex, sysfsRegex: Regex): TemperatureReading? {
        val trimmed = line.trim()
        // The HAL pattern is tried first, so a line matching both patterns is read with the HAL
        // group order.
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
     * Both bounds are exclusive, so the 0 returned for unparsable values is filtered out here.
     */
    private fun isPlausibleTemperature(reading: TemperatureReading): Boolean = reading.celsius > 0f && reading.celsius < 150f

    // Values above 1000 are millidegrees.
    private fun normalizeTemperature(raw: String): Float {
        val numeric = raw.trim().toFloatOrNull() ?: return 0f
        // For example, "45000" becomes 45.0 and "45" stays 45.0. Text that does not parse becomes
        // 0, which isPlausibleTemperature then rejects.
        return if (numeric > 1000f) numeric / 1000f else numeric
    }

    private fun selectTemperature(
        title: String,
        readings: List<TemperatureReading>,
        name: String?,
    ): TemperatureSummary {
        // A requested name that matches no reading falls back to the hottest reading, as if no
        // name were given. An empty list yields null celsius and null name.
        val selected = name?.let { selected -> readings.firstOrNull { it.name == selected } } ?: readings.maxByOrNull { it.celsius }
        return TemperatureSummary(title, selected?.celsius, readings, selected?.name)
    }

    /**
     * Names containing gpu, ddr or mem are excluded even when they also contain cpu, soc or ap.
     */
    private fun List<TemperatureReading>.cpuReadings(): List<TemperatureReading> = filter {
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
        // If no name looks thermal, every reading is kept rather than returning an empty list.
        return specific.ifEmpty { this }
    }

    /**
     * Duplicates are removed before the limit, so up to 80 distinct names are kept in first-seen
     * order. A codec counts as hardware unless its lowercased name contains one of the listed
     * markers.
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
                hardwareAccelerated = !lower.contains("google") &&
                    !lower.contains("android") &&
                    !lower.contains("sw") &&
                    !lower.contains("software"),
            )
        }
        .toList()

    private fun parseCertificates(raw: String): List<String> {
        // Lines are trimmed, blanks are dropped and repeats are removed, keeping the first
        // occurrence.
        val lines = raw.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().toList()
        val widevineLines = lines.filter { it.contains("widevine", ignoreCase = true) }
        val widevineVersion = widevineLines.firstNotNullOfOrNull { line ->
            Regex("""(?:version|ver|drm\.version)[^0-9A-Za-z]*([0-9][0-9A-Za-z._-]*)""", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }
        // The security level is searched in every line, not only Widevine lines, and the first
        // match wins.
        val securityLevel = lines.firstNotNullOfOrNull { line ->
            Regex("""(?:security.?level|level)[^L0-9]*(L[0-9])""", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
        }
        // Any line mentioning drm counts as Widevine being present, even without a version.
        val hasWidevine = widevineLines.isNotEmpty() || lines.any { it.contains("drm", ignoreCase = true) }
        // Takes the rest of the first line that contains versionName=.
        val netflixVersion = lines.mapNotNull { line ->
            line.substringAfter("versionName=", missingDelimiterValue = "").takeIf { it.isNotBlank() }
        }.firstOrNull()
        val hasNetflix = netflixVersion != null || lines.any { it.contains("com.netflix.ninja", ignoreCase = true) }
        val hasEsn = lines.any { it.contains("intent.action.ESN", ignoreCase = true) || it.contains("permission.ESN", ignoreCase = true) }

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
        if (raw.isBlank()) return "NONE"
        val lower = raw.lowercase()
        val hdr = when {
            "dolby" in lower -> "HDR: Dolby Vision упоминается системой"
            "hdr10" in lower || "hdr" in lower -> "HDR: поддержка HDR упоминается системой"
            else -> "HDR: явных данных нет"
        }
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
}
