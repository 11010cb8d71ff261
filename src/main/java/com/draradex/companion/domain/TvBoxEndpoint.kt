/*
 * Names a TV box by network address and port, defaulting to 5555.
 */
package com.draradex.companion.domain

data class TvBoxEndpoint(
    val id: String,
    val title: String,
    val address: String,
    val port: Int = 5555
) {
    /**
     * Host and port joined by a colon, e.g. "host:5555".
     */
    val adbTarget: String get() = "$address:$port"
    companion object {
        fun savedBoxes() = listOf(
            TvBoxEndpoint("living-room-tvbox", "Текущий ТВ бокс", "192.168.68.56")
        )
    }
}
