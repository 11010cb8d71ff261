/*
 * Pairs a display title with the settings key of one equalizer scale.
 */
package com.draradex.companion.data

internal data class MiSoundScalePreview(val title: String, val key: String)
