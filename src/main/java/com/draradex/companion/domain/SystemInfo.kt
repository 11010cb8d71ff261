/*
 * Device snapshot: codecs, certificates, display mode, audio output.
 */
package com.draradex.companion.domain

data class SystemInfo(
    val codecs: List<CodecInfo>,
    val certificates: List<String>,
    val displayMode: String,
    val audioOutput: String
) {
    /**
     * Empty lists and "NONE" strings.
     */
    companion object { fun empty() = SystemInfo(emptyList(), emptyList(), "NONE", "NONE") }
}
