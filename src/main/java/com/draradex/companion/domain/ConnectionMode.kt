/*
 * Lists the two connection modes: ADB and LG webOS.
 */
package com.draradex.companion.domain

enum class ConnectionMode {
    ADB,
    LG_WEBOS
}
