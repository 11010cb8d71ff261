package com.draradex.companion.data

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.adb.AdbCommandCatalog
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState

class MonitoringRepository(private val adbClient: AdbClient) {

    suspend fun closeApp(packageName: String) {
        // A blank name sends no force-stop at all.
        if (packageName.isNotBlank()) {
            adbClient.shell(AdbCommandCatalog.forceStop(packageName))
        }
    }

    suspend fun clearMemory() {
        adbClient.shell("am kill-all")
    }

    // Asking to free far more space than the device has makes the system trim all app caches.
    suspend fun clearAppCache() {
        adbClient.shell("cmd package trim-caches 999G")
    }

    suspend fun loadMiSoundState(currentBands: List<MiSoundBand> = MiSoundBand.defaults()): MiSoundState {
        val profile = adbClient.shell(
            "printf 'manufacturer='; getprop ro.product.manufacturer; " +
                "printf 'model='; getprop ro.product.model; " +
                "printf 'brand='; getprop ro.product.brand; " +
                "printf 'device='; getprop ro.product.device; " +
                "printf 'product='; getprop ro.product.name; " +
                "pm list packages 2>/dev/null | grep -iE 'xiaomi|mitv' | head -20",
        )
        // Matching is by substring over the combined property dump and package list, so any one of
        // these four tokens, in any letter case, counts the device as MiSound-capable.
        val looksLikeMiSoundDevice = profile.contains("xiaomi", ignoreCase = true) ||
            profile.contains("mitv", ignoreCase = true) ||
            profile.contains("mi box", ignoreCase = true) ||
            profile.contains("mibox", ignoreCase = true)
        if (!looksLikeMiSoundDevice) {
            return MiSoundState(
                isAvailable = false,
                isEnabled = false,
                bands = currentBands.ifEmpty { MiSoundBand.defaults() },
                lastApplied = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value },
                recommended = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value },
                healthMessage = "MiSound не найден в профиле устройства",
            )
        }
        ensureAudioParamTool()
        val raw = runAudioParamTool("get misound_enable misound_geq_level")
        // Only "1" or "true" (any case) count as enabled; a missing key or any other value reads
        // as disabled.
        val enabled = "misound_enable -> 1" in raw || "misound_enable -> true" in raw.lowercase()
        // The equalizer is only taken from the HAL when it reports all 12 bands.
        val eq = raw.lineSequence()
            .firstOrNull { it.startsWith("misound_geq_level ->") }
            ?.substringAfter("->")
            ?.split(',', ';', ' ')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.take(12)
            ?: emptyList()
        // With fewer than 12 parsed numbers the caller's bands are kept. Extra numbers past 12 are
        // already dropped, so 14 values still pass.
        val levels = if (eq.size == 12) MiSoundBand.defaults(eq) else currentBands.ifEmpty { MiSoundBand.defaults() }
        val applied = if (eq.size == 12) {
            eq
        } else {
            currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value }
        }
        // The recommendation always mirrors the caller's bands, never the values read from the
        // HAL.
        val recommended = currentBands.ifEmpty { MiSoundBand.defaults() }.map { it.value }
        return MiSoundState(
            isAvailable = true,
            isEnabled = enabled,
            bands = levels,
            lastApplied = applied,
            recommended = recommended,
            healthMessage = if (eq.size == 12) "MiSound прочитан" else "MiSound доступен, текущее состояние HAL не отдает",
        )
    }

    suspend fun setMiSoundEnabled(enabled: Boolean) {
        ensureAudioParamTool()
        runAudioParamTool("set misound_enable ${(if (enabled) "1" else "0")}")
    }

    suspend fun applyMiSoundBands(bands: List<MiSoundBand>) {
        ensureAudioParamTool()
        val serialized = bands.ifEmpty { MiSoundBand.defaults() }
            .take(12)
            .joinToString(",") { it.value.coerceIn(0, 100).toString() }
        // The quotes keep the comma list as one shell argument.
        runAudioParamTool("set misound_geq_level '$serialized'")
    }

}
