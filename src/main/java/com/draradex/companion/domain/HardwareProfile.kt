/*
 * Describes hardware profiles and provides a built-in seed catalogue of them. Each profile pairs
 * free-text facts about a board with a list of PatchProfile entries. Each entry bundles two
 * strings with a list of Android shell commands or content URIs.
 */
package com.draradex.companion.domain

/**
 * As a data class, equals, hashCode and copy cover all six fields, so two profiles with equal
 * patch lists compare equal. In every seeded profile, id is a lowercase hyphenated slug, while
 * title, chipset, androidRange and notes are free text.
 */
data class HardwareProfile(
    val id: String,
    val title: String,
    val chipset: String,
    val androidRange: String,
    val notes: String,
    val patches: List<PatchProfile>
) {
    companion object {
        /**
         * Builds a fresh list on each call: three profiles in fixed order, whose patch lists hold
         * three, one and zero entries, so callers must cope with a profile that has no patches.
         * Commands such as dumpsys, cat of /proc or sysfs files, top and am start are ordinary
         * shell invocations. Entries containing a pipe into grep need a shell to interpret the
         * pipe. The probe entries only read state: pm dump, settings list and logcat -d print
         * without changing anything.
         */
        fun seedProfiles(): List<HardwareProfile> = listOf(
            HardwareProfile(
                id = "rocktek-hpr312-rtd1325-android14",
                title = "RockTek HPR312 / UHD Google TV STB",
                chipset = "Realtek RTD1325 / Mali",
                androidRange = "Android TV 14",
                notes = "Профиль RockTek: температура через dumpsys thermalservice, CPU через cpufreq, дисплей/звук через Realtek slices. Xiaomi MiSound к этому профилю не относится.",
                patches = listOf(
                    PatchProfile(
                        "rocktek-thermal-monitoring",
                        "Мониторинг температуры RockTek",
                        listOf(
                            "dumpsys thermalservice",
                            "cat /proc/meminfo",
                            "top -b -n 1"
                        )
                    ),
                    PatchProfile(
                        "rocktek-display-audio",
                        "Скрытые Realtek Display/Audio",
                        listOf(
                            "am start -a android.settings.DISPLAY_SETTINGS",
                            "am start -a com.android.tv.action.VIEW_SOUND_SETTINGS",
                            "content://com.realtek.slices.sliceprovider/display",
                            "content://com.realtek.slices.sliceprovider/audio"
                        )
                    ),
                    PatchProfile(
                        "rocktek-aipq-probe",
                        "AIPQ/AISR Realtek: только диагностика",
                        listOf(
                            "pm dump com.realtek.slices",
                            "settings list global | grep -iE 'aipq|aisr|pq|hdr'",
                            "logcat -d -t 200 | grep -iE 'aipq|aisr|pq|realtek'"
                        )
                    )
                )
            ),
            HardwareProfile(
                id = "amlogic-s905x4",
                title = "Amlogic S905X4",
                chipset = "S905X4 / Mali-G31",
                androidRange = "Android TV 10-12",
                notes = "Базовый профиль под мониторинг температур, памяти и launcher-процессов.",
                patches = listOf(
                    PatchProfile(
                        "thermal-watch",
                        "Контроль перегрева",
                        listOf("dumpsys thermalservice", "cat /sys/class/thermal/thermal_zone*/temp")
                    )
                )
            ),
            HardwareProfile(
                id = "rockchip-rk3566",
                title = "Rockchip RK3566",
                chipset = "RK3566 / Mali-G52",
                androidRange = "Android 11-13",
                notes = "Заготовка под разные пути thermal_zone и vendor-сервисы Rockchip.",
                patches = emptyList()
            )
        )
    }
}
