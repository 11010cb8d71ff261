/*
 * Stands in for the ADB client without touching the network. Every call waits a short fixed time,
 * reports no connection and no pairing, and answers a fixed set of shell commands with canned
 * text. `lastError` always returns the same Russian message saying the mock does not connect. This
 * lets screens that parse device info, processes, temperatures, media sessions and the current
 * activity run without a device.
 */
package com.draradex.companion.adb

import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.TvBoxEndpoint
import kotlinx.coroutines.delay

/** Заглушка ADB-клиента без реального подключения. */
class MockAdbClient : AdbClient {
    override val lastError: String
        get() = "Mock ADB клиент не подключается"

    /**
     * Returns exactly one result: the target, with its port replaced by `pairingPort`, or by 5555
     * when `pairingPort` is null.
     */
    override suspend fun scan(target: TvBoxEndpoint, pairingPort: Int?): List<AdbScanResult> {
        delay(120)
        return listOf(
            AdbScanResult(
                endpoint = target.copy(
                    title = "Mock scan",
                    port = pairingPort ?: 5555
                ),
                source = "mock"
            )
        )
    }

    /**
     * Always fails after a short delay, so pairing never succeeds.
     */
    override suspend fun pair(target: TvBoxEndpoint, pairingPort: Int, pairingCode: String): Boolean {
        delay(120)
        return false
    }

    override suspend fun connect(target: TvBoxEndpoint): Boolean {
        delay(120)
        return false
    }

    override suspend fun isConnected(): Boolean {
        delay(120)
        return false
    }

    override suspend fun disconnect() {
        delay(60)
    }

    /**
     * A command only matches when it equals one of these keys character for character; any other
     * command returns an empty string.
     */
    override suspend fun shell(command: String): String {
        delay(60)
        return when (command) {
            "getprop ro.product.model" -> "Amlogic X4Q Pro"
            "getprop ro.product.manufacturer" -> "Generic TV Box"
            "getprop ro.build.version.release" -> "12"
            "getprop ro.build.version.sdk" -> "31"
            "getprop ro.product.cpu.abi" -> "arm64-v8a"
            "pm list packages -3" -> "package:com.google.android.tvlauncher\npackage:org.jellyfin.androidtv\npackage:com.netflix.ninja"
            "cat /proc/uptime" -> "18422.23 73418.51"
            "cat /proc/meminfo" -> "MemTotal:        3898420 kB\nMemFree:          612840 kB\nMemAvailable:    1842200 kB"
            "df -k /data" -> "Filesystem     1K-blocks     Used Available Use% Mounted on\n/dev/block/dm-8  52428800 18350080  34078720  36% /data"
            "cmd package trim-caches 999G" -> "Success"
            "am kill-all" -> "Success"
            // Топ процессов (mock): строки с ведущим числом — pid
            "top -b -n 1 -o PID,USER,CPU,RES,NAME -m 12" ->
                "PID USER         CPU  RES NAME\n" +
                    "601 system       18% 138M system_server\n" +
                    "1221 u0_a87       9%  86M com.google.android.tvlauncher\n" +
                    "1534 u0_a113      5%  64M org.jellyfin.androidtv\n" +
                    "948 media         3%  42M android.hardware.media.c2"
            // Температура CPU (mock): строки с mType=CPU
            "dumpsys thermalservice" ->
                "Current temperatures from HAL:\n" +
                    "Temperature{mValue=57.4, mType=CPU, mName=cpu-thermal}\n" +
                    "Temperature{mValue=49.0, mType=SKIN, mName=ddr-thermal}"
            // Медиа-сессия (mock): в выводе есть metadata + package + state
            "timeout 3 dumpsys media_session" ->
                "Sessions Stack - have 2 sessions:\n" +
                    "  Session 1:\n" +
                    "    package=org.jellyfin.androidtv\n" +
                    "    state=PlaybackState {state=3, position=381220, speed=1.0}\n" +
                    "    metadata: title=Demo Movie, artist=Jellyfin"
            // Текущая активность (mock): содержит topResumedActivity=
            "timeout 3 dumpsys activity activities | grep -E 'topResumedActivity|mResumedActivity|ResumedActivity' | head -5" ->
                "topResumedActivity=ActivityRecord{3998dec u0 org.jellyfin.androidtv/.ui.playback.PlaybackActivity t130}"
            else -> ""
        }
    }

    /**
     * Only delays; there is no key to reset.
     */
    override suspend fun resetKey() {
        delay(60)
    }
}
