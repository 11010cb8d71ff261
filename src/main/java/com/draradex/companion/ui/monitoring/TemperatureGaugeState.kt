/*
 * Holds the colour and critical flag that TemperaturePolicy picks for one reading.
 */
package com.draradex.companion.ui.monitoring

import androidx.compose.ui.graphics.Color

internal data class TemperatureGaugeState(
    val color: Color,
    val critical: Boolean,
)
