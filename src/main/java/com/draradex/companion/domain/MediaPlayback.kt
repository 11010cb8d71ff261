/*
 * Holds one media session's app name, raw state text and description.
 */
package com.draradex.companion.domain

data class MediaPlayback(
    val appName: String,
    val state: String,
    val description: String
) {
    /**
     * State 3 is PlaybackState's playing code; matching ignores case.
     */
    val isActive: Boolean get() = state.contains("playing", true) || state.contains("state=3", true) || state.contains("PlaybackState {state=3", true)
    companion object { fun empty() = MediaPlayback("Нет активного воспроизведения", "", "") }
}
