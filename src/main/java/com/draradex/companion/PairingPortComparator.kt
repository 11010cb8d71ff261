/*
 * Breaks ties left by another comparator on the pairing port: results on that port sort after the
 * rest, since false orders before true.
 */
package com.draradex.companion

import com.draradex.companion.domain.AdbScanResult

private class PairingPortComparator(
    private val first: Comparator<AdbScanResult>,
    private val pairingPort: Int?
) : Comparator<AdbScanResult> {
    override fun compare(left: AdbScanResult, right: AdbScanResult): Int {
        val base = first.compare(left, right)
        if (base != 0) return base
        // With a null pairing port both flags are false, so tied results stay equal.
        val leftPort = pairingPort != null && left.endpoint.port == pairingPort
        val rightPort = pairingPort != null && right.endpoint.port == pairingPort
        return leftPort.compareTo(rightPort)
    }
}
