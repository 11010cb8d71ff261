/*
 * Groups CPU, GPU and memory summaries with every raw reading.
 */
package com.draradex.companion.domain

data class TemperatureSet(
    val cpu: TemperatureSummary,
    val gpu: TemperatureSummary,
    val memory: TemperatureSummary,
    val all: List<TemperatureReading>
) {
    companion object {
        /**
         * Each summary keeps a null temperature and no readings; only its title is set.
         */
        fun empty() = TemperatureSet(
            TemperatureSummary.empty().copy(title = "CPU"),
            TemperatureSummary.empty().copy(title = "GPU"),
            TemperatureSummary.empty().copy(title = "Память"),
            emptyList()
        )
    }
}
