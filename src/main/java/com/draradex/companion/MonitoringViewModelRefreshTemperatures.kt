/*
 * Reads the chosen CPU, GPU and memory sensors from the settings value at call time and asks the
 * repository for those temperatures.
 */
package com.draradex.companion

import com.draradex.companion.domain.TemperatureSet

internal suspend fun MonitoringViewModel.refreshTemperatures(): TemperatureSet =
    repository.collectTemperatures(
        selectedCpuSensor = settings.value.selectedCpuSensor,
        selectedGpuSensor = settings.value.selectedGpuSensor,
        selectedMemorySensor = settings.value.selectedMemorySensor
    )
