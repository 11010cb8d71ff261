/*
 * Maps a temperature reading to a gauge colour and a critical flag using two thresholds.
 */
package com.draradex.companion.ui.monitoring

import androidx.compose.ui.graphics.Color

internal data class TemperaturePolicy(
    val greenUntil: Float,
    val criticalAbove: Float,
) {
    /**
     * Branch order settles overlaps: with greenUntil 60 and criticalAbove 80, 59 is green, 60 and
     * exactly 80 take the middle colour, and 80.1 is critical; a NaN fails both comparisons and
     * lands in the green branch.
     */
    fun stateFor(value: Float?): TemperatureGaugeState = when {
        value == null -> TemperatureGaugeState(
            color = Color(0xFF343942),
            critical = false,
        )

        value > criticalAbove -> TemperatureGaugeState(
            color = Color(0xFFD64545),
            critical = true,
        )

        value >= greenUntil -> TemperatureGaugeState(
            color = Color(0xFFE0A12B),
            critical = false,
        )

        else -> TemperatureGaugeState(
            color = Color(0xFF35B86B),
            critical = false,
        )
    }
}
