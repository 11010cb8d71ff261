/*
 * One named sensor value in degrees Celsius.
 */
package com.draradex.companion.domain

data class TemperatureReading(val name: String, val celsius: Float)
