/*
 * Gathers one reading of device state into a single immutable value: identity, uptime,
 * temperatures, memory, storage, running and foreground apps, media playback, user packages and
 * system info.
 */
package com.draradex.companion.domain

data class MetricSnapshot(
    val identity: DeviceIdentity,
    val uptime: String,
    val temperatures: TemperatureSet,
    val memory: ResourceSummary,
    val storage: ResourceSummary,
    val runningApps: List<RunningApp>,
    val foregroundApp: ForegroundApp,
    val mediaPlayback: MediaPlayback,
    val userPackages: List<String>,
    val systemInfo: SystemInfo
) {
    companion object {
        /**
         * Builds a placeholder snapshot from each part's own empty factory, giving a complete
         * value with no nulls before any real reading exists. ResourceSummary.empty receives the
         * label for the memory and storage entries.
         */
        fun empty(): MetricSnapshot = MetricSnapshot(
            identity = DeviceIdentity("Нет данных", "Нет данных", "?", "?", "?"),
            uptime = "Нет данных",
            temperatures = TemperatureSet.empty(),
            memory = ResourceSummary.empty("ОЗУ"),
            storage = ResourceSummary.empty("Хранилище"),
            runningApps = emptyList(), foregroundApp = ForegroundApp.empty(),
            mediaPlayback = MediaPlayback.empty(),
            userPackages = emptyList(), systemInfo = SystemInfo.empty()
        )
    }
}
