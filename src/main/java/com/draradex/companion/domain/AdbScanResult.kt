/*
 * Pairs a discovered TV box endpoint with a source label string.
 */
package com.draradex.companion.domain

data class AdbScanResult(
    val endpoint: TvBoxEndpoint,
    val source: String
)
