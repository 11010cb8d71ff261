/*
 * Probes every port of one host in parallel on `Dispatchers.IO` using `LibAdbClient.probePort`,
 * with at most `SCAN_CONCURRENCY` sockets open at once. It drops closed ports and keeps the input
 * port order.
 */
package com.draradex.companion.adb

import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.TvBoxEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private suspend fun CoroutineScope.scanPortsBlock(
    ports: List<Int>,
    client: LibAdbClient,
    host: String,
    timeoutMs: Int,
    title: String,
    target: TvBoxEndpoint,
    source: String
): List<AdbScanResult> {
    // Ограничение числа одновременных TCP-проверок
    val semaphore = Semaphore(SCAN_CONCURRENCY)
    return ports.map { port ->
        async(Dispatchers.IO) { client.probePort(semaphore, host, port, timeoutMs, title, target, source) }
    }.awaitAll().filterNotNull()
}
