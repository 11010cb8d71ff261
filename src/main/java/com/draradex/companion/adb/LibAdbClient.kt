package com.draradex.companion.adb

private const val PAIRING_TIMEOUT_SECONDS = 60L

private const val CONNECT_TIMEOUT_SECONDS = 60L

private const val CONNECT_ATTEMPTS = 4

/**
 * Expands to a list of 20,000 ports, 30000 through 49999 inclusive.
 */
private val DYNAMIC_ADB_PORT_RANGE = (30000..49999).toList()

private const val SUBNET_TCP_SCAN_TIMEOUT_MS = 180

private const val FAST_TCP_SCAN_TIMEOUT_MS = 120

private const val TCP_PROBE_TIMEOUT_MS = 3000

private const val SCAN_CONCURRENCY = 96

private const val MDNS_DISCOVERY_TIMEOUT_MS = 4_000L

private const val AUTH_RETRY_DELAY_MS = 3_000L
