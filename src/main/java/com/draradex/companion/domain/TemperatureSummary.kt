/*
 * Gauge category: title, current temperature, readings and chosen sensor.
 */
package com.draradex.companion.domain

data class TemperatureSummary(
    val title: String,
    val currentCelsius: Float?,
    val readings: List<TemperatureReading>,
    val selectedSensorName: String?
) {
    // Gauge fill: 0..100 °C mapped onto 0..1
    val percent: Float get() {
        // No current value draws an empty gauge.
        val value = currentCelsius ?: 0f
        // E.g. 42 °C gives 0.42; 150 °C clamps to 1.
        return (value / 100f).coerceIn(0f, 1f)
    }
    companion object {
        fun empty() = TemperatureSummary("", null, emptyList(), null)
    }
}
