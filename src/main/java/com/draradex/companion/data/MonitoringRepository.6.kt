package com.draradex.companion.data

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.domain.ResourceSummary
import com.draradex.companion.domain.TemperatureSet

/**
 * Runs device shell commands through adbClient and turns their text output into display summaries.
 */
class MonitoringRepository(private val adbClient: AdbClient) {
    /**
     * The steps are joined with "; ", so each key press runs even if an earlier one fails, and all
     * output is discarded. The sleeps give the screen time to open and react: four DPAD_DOWN, then
     * DPAD_CENTER, then two BACKs to leave.
     */
    suspend fun showMiSoundScalesOnTv() {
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
        // The heredoc delimiter is quoted, so the shell does not expand anything inside the
        // payload. The hash is checked again after decoding; if it still differs, the script
        // prints the mismatch and exits 1, otherwise it lists the jar.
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
        // arguments is pasted into the command unquoted, so the shell splits and expands it.
        // Callers must quote anything with spaces or shell characters.
        return adbClient.shell("CLASSPATH=/data/local/tmp/tvbox-audio-param-tool.jar app_process /system/bin AudioParamTool $arguments")
    }

    /**
     * Splits output into sections headed by lines such as "__TVBOX_SECTION_mem__". Lines before
     * the first marker are dropped, a repeated marker appends to the same section, and a marker
     * with no lines still yields an empty entry.
     */
    private fun parseBundle(raw: String): Map<String, String> {
        val result = mutableMapOf<String, StringBuilder>()
        var current: String? = null
        raw.lineSequence().forEach { line ->
            val match = Regex("^__TVBOX_SECTION_([a-z]+)__$").find(line.trim())
            if (match != null) {
                current = match.groupValues[1]
                // current was just set to a non-null value; orEmpty only satisfies the type of a
                // var captured by the lambda.
                result.getOrPut(current.orEmpty()) { StringBuilder() }
                return@forEach
            }
            val section = current ?: return@forEach
            result.getOrPut(section) { StringBuilder() }.appendLine(line)
        }
        return result.mapValues { it.value.toString().trimEnd() }
    }

    private fun parseUptime(raw: String): String {
        // Reads the first field of the uptime text and drops the fraction. For example, "12345.67
        // 890.12" gives 12345 s, which is 3ч 25м. Input that is not a number gives "Нет данных".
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
                val value = line.substringAfter(":").trim().substringBefore(" ").toLongOrNull()
                value?.let { name to it }
            }
            .toMap()
        val totalMb = (values["MemTotal"].orZeroMb())
        val availableMb = (values["MemAvailable"].orZeroMb())
        // Clamped so that missing or inconsistent values, such as available larger than total,
        // never show negative usage.
        val usedMb = (totalMb - availableMb).coerceAtLeast(0)
        return ResourceSummary("ОЗУ", usedMb, availableMb, totalMb)
    }

    private fun parseStorage(raw: String): ResourceSummary {
        // Skips the df header and takes the first data row. Its columns are filesystem, size, used
        // and available, so "/dev/x 1000 400 600 40% /data" gives 1000, 400 and 600.
        val line = raw
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .drop(1)
            .firstOrNull() ?: return ResourceSummary.empty("Хранилище")
        val parts = line.split(Regex("\\s+"))
        // Fewer than four columns, as in a row that wrapped after a long filesystem name, counts
        // as no data.
        if (parts.size < 4) return ResourceSummary.empty("Хранилище")
        val totalMb = parts[1].toLongOrNull().orZeroMb()
        val usedMb = parts[2].toLongOrNull().orZeroMb()
        val freeMb = parts[3].toLongOrNull().orZeroMb()
        return ResourceSummary("Хранилище", usedMb, freeMb, totalMb)
    }

    private fun parseTemperatureSet(
        raw: String,
        selectedCpuSensor: String,
        selectedGpuSensor: String,
        selectedMemorySensor: String,
    ): TemperatureSet {
        // halRegex reads "mValue=… mName=…" records; sysfsRegex reads plain "name=value" lines.
        val halRegex = Regex("""mValue=([-0-9.]+).*mName=([^},]+)""")
        val sysfsRegex = Regex("""^([^=\n]+)=([-0-9.]+)$""")
        // Keeps the hottest reading for each sensor name.
        val all = raw
            .lineSequence()
            .mapNotNull { line -> parseTemperatureLine(halRegex, sysfsRegex, line) }
            .filter { it.isValidTemperature() }
            .groupBy { it.name }
            .map { (_, group) -> group.maxBy { it.celsius } }
            .toList()

        // Only CPU falls back to generic thermal readings; GPU and memory stay empty when no
        // sensor matches.
        val cpuSelected = all.cpuReadings().ifEmpty { all.genericThermalReadings() }
        return TemperatureSet(
            selectTemperature(title = "CPU", readings = cpuSelected, selectedSensorName = selectedCpuSensor),
            selectTemperature(title = "GPU", readings = all.gpuReadings(), selectedSensorName = selectedGpuSensor),
            selectTemperature(title = "Память", readings = all.memoryReadings(), selectedSensorName = selectedMemorySensor),
            all,
        )
    }
}
