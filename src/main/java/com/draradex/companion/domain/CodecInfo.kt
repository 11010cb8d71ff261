/*
 * Holds a codec name and a flag marking the codec as hardware.
 */
package com.draradex.companion.domain

data class CodecInfo(
    val name: String,
    val hardware: Boolean
)
