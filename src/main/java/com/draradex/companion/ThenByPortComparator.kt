/*
 * Wraps a comparator and breaks its ties by ascending endpoint port, so port 5555 sorts before
 * 37000.
 */
package com.draradex.companion

import com.draradex.companion.domain.AdbScanResult

private class ThenByPortComparator(private val first: Comparator<AdbScanResult>) : Comparator<AdbScanResult> {
    override fun compare(left: AdbScanResult, right: AdbScanResult): Int =
        first.compare(left, right).takeIf { it != 0 } ?: left.endpoint.port.compareTo(right.endpoint.port)
}
