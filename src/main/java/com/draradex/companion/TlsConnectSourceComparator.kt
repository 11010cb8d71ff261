/*
 * Sorts results whose source contains "_adb-tls-connect", in any case, ahead of the rest; right's
 * flag is compared first, so true orders first.
 */
package com.draradex.companion

import com.draradex.companion.domain.AdbScanResult

private class TlsConnectSourceComparator : Comparator<AdbScanResult> {
    override fun compare(left: AdbScanResult, right: AdbScanResult): Int = compareValues(
        right.source.contains("_adb-tls-connect", ignoreCase = true),
        left.source.contains("_adb-tls-connect", ignoreCase = true)
    )
}
