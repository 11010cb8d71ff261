/*
 * Models one equalizer band: a frequency, its display label and a level kept within 0..100.
 */
package com.draradex.companion.domain

data class MiSoundBand(
    val label: String,
    val frequencyHz: Int,
    val value: Int,
) {
    companion object {
        /**
         * Twelve levels of 50, one for each frequency in defaults.
         */
        fun defaultValues(): List<Int> = List(12) { 50 }

        /**
         * Levels pair with frequencies by index; missing entries become 50 and out-of-range ones
         * are clamped, so 150 becomes 100.
         */
        fun defaults(values: List<Int> = emptyList()): List<MiSoundBand> {
            val frequencies = listOf(100, 120, 250, 500, 600, 1_000, 1_500, 2_500, 5_000, 6_000, 10_000, 12_000)
            return frequencies.mapIndexed { index, frequency ->
                MiSoundBand(
                    // Frequencies from 1 kHz up are shown in kHz without trailing zeros
                    label = if (frequency >= 1_000) {
                        "${frequency / 1_000f}".trimEnd('0').trimEnd('.') + " кГц"
                    } else {
                        "$frequency Гц"
                    },
                    frequencyHz = frequency,
                    value = values.getOrNull(index)?.coerceIn(0, 100) ?: 50,
                )
            }
        }
    }
}
