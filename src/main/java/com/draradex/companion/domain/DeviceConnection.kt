/*
 * Holds connection state as status and endpoint text plus a connected flag. The disconnected()
 * function returns a not-connected value with fixed Russian placeholder texts.
 */
package com.draradex.companion.domain

data class DeviceConnection(
    val status: String,
    val endpoint: String,
    val isConnected: Boolean
) {
    companion object {
        fun disconnected() = DeviceConnection(
            status = "ADB не подключен",
            endpoint = "ожидаем pairing",
            isConnected = false
        )
    }
}
