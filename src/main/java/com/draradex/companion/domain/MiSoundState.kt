/*
 * Holds MiSound state: support and enabled flags, bands, before and after level lists, status text
 * and a busy flag; defaults starts unsupported, off and idle, with every level at 50.
 */
package com.draradex.companion.domain

data class MiSoundState(
    val supported: Boolean,
    val enabled: Boolean,
    val bands: List<MiSoundBand>,
    val beforeBands: List<Int>,
    val afterBands: List<Int>,
    val status: String,
    val isBusy: Boolean = false,
) {
    companion object {
        fun defaults(): MiSoundState = MiSoundState(
            supported = false,
            enabled = false,
            bands = MiSoundBand.defaults(),
            beforeBands = MiSoundBand.defaultValues(),
            afterBands = MiSoundBand.defaultValues(),
            status = "MiSound не проверен",
            isBusy = false,
        )
    }
}
