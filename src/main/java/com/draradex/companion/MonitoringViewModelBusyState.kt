/*
 * Packs the three busy flags and the action status into one BusyState so they travel together.
 */
package com.draradex.companion

private fun monitoringBusyState(
    isRefreshing: Boolean,
    isConnecting: Boolean,
    isPairing: Boolean,
    actionStatus: String
): BusyState = BusyState(
    isRefreshing = isRefreshing,
    isConnecting = isConnecting,
    isPairing = isPairing,
    actionStatus = actionStatus
)
