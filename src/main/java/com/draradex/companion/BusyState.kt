/*
 * Bundles the refresh, connect and pairing flags with an optional action status.
 */
package com.draradex.companion

internal data class BusyState(
    val isRefreshing: Boolean,
    val isConnecting: Boolean,
    val isPairing: Boolean,
    val actionStatus: String?
)
