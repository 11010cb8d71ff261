/*
 * Implements the ADB client on top of a libadb connection manager. `scan` finds reachable ADB
 * endpoints in three ways: an mDNS lookup of TLS connect services, a TCP sweep of the target host,
 * and a sweep of its /24 subnet. `pair`, `connect` and `shell` all drive one
 * `TvBoxAdbConnectionManager`, which is swapped for a fresh instance after failures. A coroutine
 * mutex serialises every session operation except `scan` and `isConnected`, and helpers ending in
 * `Locked` expect that mutex to be held. A successful `connect` must come before `shell`, because
 * `shell` reads the endpoint stored in `currentTarget`.
 */
package com.draradex.companion.adb

import android.content.Context
import android.net.wifi.WifiManager
import com.draradex.companion.domain.AdbScanResult
import com.draradex.companion.domain.TvBoxEndpoint
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Passed to the manager's `setTimeout` before each pairing attempt.
 */
private const val PAIRING_TIMEOUT_SECONDS = 60L

private const val CONNECT_TIMEOUT_SECONDS = 60L

/**
 * Number of rounds over all connect candidates; only an auth rejection leads to another round.
 */
private const val CONNECT_ATTEMPTS = 4

/**
 * The 20,000 ports from 30000 to 49999 are probed on the target host in addition to the fixed ADB
 * ports.
 */
private val DYNAMIC_ADB_PORT_RANGE = (30000..49999).toList()

/**
 * Subnet sweeps get a slightly longer per-socket timeout than the single-host port scan.
 */
private const val SUBNET_TCP_SCAN_TIMEOUT_MS = 180

private const val FAST_TCP_SCAN_TIMEOUT_MS = 120

/**
 * Timeout for the one open-port check made after each failed connect, so the error message can
 * tell a closed port from a refused handshake.
 */
private const val TCP_PROBE_TIMEOUT_MS = 3000

/**
 * Internal so `scanPortsBlock` can size its `Semaphore` with it.
 */
internal const val SCAN_CONCURRENCY = 96

/**
 * Upper bound on the mDNS wait; the wait ends early once the preferred address is announced.
 */
private const val MDNS_DISCOVERY_TIMEOUT_MS = 4_000L

/**
 * Pause between connect rounds while the TV may still be showing its RSA confirmation dialog.
 */
private const val AUTH_RETRY_DELAY_MS = 3_000L

class LibAdbClient(context: Context) : AdbClient {

    private val appContext = context.applicationContext

    private val keyStore = AdbKeyStore(appContext)
    /**
     * Each instance reads its key pair from `keyStore` when it is built, so replacing it after
     * failures or a key reset starts a fresh session.
     */
    private var manager = TvBoxAdbConnectionManager(appContext, keyStore)

    /**
     * Cleared when `pair`, `connect`, `disconnect` or `resetKey` starts, and set to a normalised
     * exception message or a connection hint when an operation fails.
     */
    override var lastError: String? = null
        private set

    /**
     * Endpoint of the last successful connect; `shell` reconnects to it and throws while it is
     * null.
     */
    private var currentTarget: TvBoxEndpoint? = null
    private val sessionLock = Mutex()

    override suspend fun scan(target: TvBoxEndpoint, pairingPort: Int?): List<AdbScanResult> =
        withContext(Dispatchers.IO) {
            // Discovery blocks this thread for up to `MDNS_DISCOVERY_TIMEOUT_MS` before any TCP
            // probing starts.
            val mdnsResults = discoverTlsConnectEndpoints(target.address).map { discovered ->
                AdbScanResult(
                    endpoint = target.copy(
                        title = "${discovered.address}:${discovered.port}",
                        address = discovered.address,
                        port = discovered.port
                    ),
                    source = "_adb-tls-connect._tcp"
                )
            }

            // With target port 5555 and pairing port 37000 the list becomes [5555, 5554, 5556,
            // 37000]; values outside 1..65535 and duplicates are dropped.
            val directPorts = buildList {
                add(target.port)
                add(5555)
                add(5554)
                add(5556)
                pairingPort?.let { add(it) }
            }.filter { it in 1..65535 }.distinct()
            // Appending the dynamic range repeats 37000 from the example above, and the `distinct`
            // call below removes it, leaving 20,003 ports, each probed in its own coroutine.
            val candidatePorts = directPorts + DYNAMIC_ADB_PORT_RANGE

            val scanned = scanPorts(
                host = target.address,
                ports = candidatePorts.distinct(),
                title = "",
                source = "tcp scan ${target.address}",
                timeoutMs = FAST_TCP_SCAN_TIMEOUT_MS,
                baseEndpoint = target
            )

            val ip = target.address
            // Only the fixed ports are tried on the other 253 hosts of the /24, so four fixed
            // ports give 1,012 probes.
            val hostPorts = subnet24Hosts(target)
                .flatMap { h ->
                    directPorts.map { port -> h to port }
                }
            // `distinctBy` keeps the first result per `adbTarget`, so mDNS entries win over TCP
            // ones. Sorting puts the target's own address first, then orders by address text and
            // port, so a host ending in .100 sorts before one ending in .20.
            val swept = scanHostPorts(
                hostPorts = hostPorts,
                title = "ADB subnet scan",
                source = "subnet scan",
                timeoutMs = SUBNET_TCP_SCAN_TIMEOUT_MS,
                baseEndpoint = target
            )

            (mdnsResults + scanned + swept)
                .distinctBy { it.endpoint.adbTarget }
                .sortedWith(
                    compareByDescending<AdbScanResult> { r -> r.endpoint.address == ip }
                        .thenBy { r -> r.endpoint.address }
                        .thenBy { it.endpoint.port }
                )
    }

    /**
     * Any exception from the manager turns into false, with its message kept in `lastError`.
     */
    override suspend fun pair(target: TvBoxEndpoint, pairingPort: Int, pairingCode: String): Boolean {
        return withContext(Dispatchers.IO) {
            sessionLock.withLock {
                runCatching {
                    lastError = null
                    manager.setTimeout(PAIRING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    manager.pair(target.address, pairingPort, pairingCode)
                }.onFailure {
                    lastError = it.normalizeThrowable()
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Tries the given endpoint and then its mDNS-discovered alternatives for up to
     * `CONNECT_ATTEMPTS` rounds, returning true on the first success.
     */
    override suspend fun connect(target: TvBoxEndpoint): Boolean {
        return withContext(Dispatchers.IO) {
            sessionLock.withLock {
                lastError = null
                val candidates = connectCandidates(target)
                // Holds the error of the last candidate tried, which decides after each round
                // whether another round is worth waiting for.
                var lastRaw = "Connection failed"
                repeat(CONNECT_ATTEMPTS) { attempt ->
                    for (candidate in candidates) {
                        val attemptResult = runCatching {
                            manager.setTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            connectLocked(candidate)
                        }
                        if (attemptResult.getOrDefault(false)) {
                            return@withLock true
                        }
                        // `connectLocked` either returns true or throws, so a failed attempt
                        // normally carries an exception; the `IOException` only covers the case
                        // where none is present.
                        val thrown = attemptResult.exceptionOrNull() ?: IOException("Connection failed")
                        val raw = thrown.normalizeThrowable()
                        lastRaw = raw
                        val portOpen = canOpenTcpSocket(candidate)
                        lastError = connectionMessage(candidate, raw, portOpen, attempt + 1, candidates)
                        // The failed manager is dropped so the next candidate or round starts on a
                        // new instance.
                        runCatching { manager.disconnect() }
                        manager = TvBoxAdbConnectionManager(appContext, keyStore)
                        // An open port that refuses for a reason other than authentication will
                        // not improve with retries, so the call gives up at once. A closed port
                        // only moves on to the next candidate.
                        if (!isAuthRejection(raw) && portOpen) {
                            return@withLock false
                        }
                    }
                    // Only an auth rejection (waiting for RSA confirmation on the TV) is worth retrying.
                    if (!isAuthRejection(lastRaw)) {
                        return@withLock false
                    }
                    // There is no pause after the last round, so auth retries add at most 3 × 3 s
                    // of waiting on top of the connect timeouts.
                    if (attempt < CONNECT_ATTEMPTS - 1) delay(AUTH_RETRY_DELAY_MS)
                }
                false
            }
        }
    }

    /**
     * Reads the manager's state without taking `sessionLock`.
     */
    override suspend fun isConnected(): Boolean = withContext(Dispatchers.IO) {
        manager.isConnected
    }

    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            sessionLock.withLock {
                runCatching { manager.disconnect() }
                currentTarget = null
                lastError = null
            }
        }
    }

    /**
     * `error` throws `IllegalStateException` with the last error text, or a Russian "ADB not
     * connected" message, when no connect has succeeded.
     */
    override suspend fun shell(command: String): String = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            val target = currentTarget ?: error(lastError ?: "ADB не подключен")
            ensureConnectedLocked(target)
            runShellLocked(command)
        }
    }

    /**
     * If the manager is already connected to the same `adbTarget`, the connection is reused.
     * Otherwise `currentTarget` is only updated after `manager.connect` returns without throwing.
     */
    private fun connectLocked(target: TvBoxEndpoint): Boolean {
        if (manager.isConnected && currentTarget?.adbTarget == target.adbTarget) return true
        runCatching { manager.disconnect() }
        manager.connect(target.address, target.port)
        currentTarget = target
        return true
    }

    /**
     * Rebuilds the manager and reconnects to the remembered endpoint when the previous connection
     * has dropped.
     */
    private fun ensureConnectedLocked(target: TvBoxEndpoint) {
        if (manager.isConnected) return
        runCatching { manager.disconnect() }
        manager = TvBoxAdbConnectionManager(appContext, keyStore).apply {
            setTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        manager.connect(target.address, target.port)
        currentTarget = target
    }

    private fun runShellLocked(command: String): String {
        // The exit status is echoed after a unique marker so it can be read back from the stream.
        val marker = "__TVBOX_COMPANION_EXIT_${System.nanoTime()}__"
        // For example, `ls` becomes "(ls); echo <marker>:$?", so the trailing echo reports the
        // exit status of the grouped command.
        val wrapped = "(${command}); echo ${marker}:\$?"
        // Any failure of the first run, including a non-zero exit raised by `parseShellResult`,
        // triggers a fresh manager, a reconnect and one more run of the same command. A second
        // failure is stored in `lastError` and rethrown.
        return runCatching {
            val output = readShellStream("shell:$wrapped", marker)
            parseShellResult(output, marker, command)
        }.recoverCatching { error ->
            val target = currentTarget ?: throw error
            lastError = error.normalizeThrowable()
            runCatching { manager.disconnect() }
            manager = TvBoxAdbConnectionManager(appContext, keyStore).apply {
                setTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }
            manager.connect(target.address, target.port)
            parseShellResult(readShellStream("shell:$wrapped", marker), marker, command)
        }.onFailure {
            lastError = it.normalizeThrowable()
        }.getOrThrow()
    }

    /**
     * Returns as soon as the marker appears in the collected output, without waiting for the
     * stream to close; otherwise it returns everything read until end of stream.
     */
    private fun readShellStream(service: String, marker: String): String {
        manager.openStream(service).use { stream ->
            val input = stream.openInputStream()
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
                // The whole buffer is decoded after every 8 KB chunk, because the marker may
                // straddle a chunk boundary.
                val current = buffer.toString(Charsets.UTF_8.name())
                if (current.contains(marker) && Regex(Regex.escape(marker)).containsMatchIn(current)) {
                    return buffer.toString(Charsets.UTF_8.name())
                }
            }
            return buffer.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * Order matters: the key store is cleared before the new manager is built, since the manager
     * loads its key pair in its constructor.
     */
    override suspend fun resetKey() {
        withContext(Dispatchers.IO) {
            sessionLock.withLock {
                runCatching { manager.disconnect() }
                currentTarget = null
                keyStore.clear()
                manager = TvBoxAdbConnectionManager(appContext, keyStore)
                lastError = null
            }
        }
    }

    /**
     * For input "a\nb\n<marker>:1", the output is "a\nb" and the exit code is 1, which throws
     * `IOException`. An exit code of 0 or an unreadable one returns the output. Input without the
     * marker is returned unchanged.
     */
    private fun parseShellResult(input: String, marker: String, command: String): String {
        val markerIndex = input.lastIndexOf(marker)
        if (markerIndex < 0) return input
        val output = input.substring(0, markerIndex).trimEnd()
        val trailer = input.substring(markerIndex)
        val exitCode = trailer.lineSequence()
            .firstOrNull()
            .orEmpty()
            .substringAfter(":", "")
            .trim()
            .toIntOrNull()
        if (exitCode != null && exitCode != 0) {
            throw IOException("ADB command failed ($exitCode): $command")
        }
        return output
    }

    /**
     * Falls back to the exception's class name when the message is null or blank.
     */
    private fun Throwable.normalizeThrowable(): String =
        message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

    /**
     * Any exception from connect, such as a refusal, timeout or unresolved host, counts as closed;
     * the socket is closed either way.
     */
    private fun canOpenTcpSocket(endpoint: TvBoxEndpoint): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(endpoint.address, endpoint.port), TCP_PROBE_TIMEOUT_MS)
            }
        }.isSuccess
    }

    /**
     * Starts one coroutine per port with no concurrency limit. Results keep the input port order.
     */
    private suspend fun scanPorts(
        host: String,
        ports: List<Int>,
        title: String,
        source: String,
        timeoutMs: Int,
        baseEndpoint: TvBoxEndpoint
    ): List<AdbScanResult> = coroutineScope {
        ports.map { port ->
            async {
                if (!canOpenTcpSocket(host, port, timeoutMs)) return@async null
                AdbScanResult(
                    endpoint = baseEndpoint.copy(
                        title = title,
                        address = host,
                        port = port
                    ),
                    source = source
                )
            }
        }.mapNotNull { it.await() }
    }

    /**
     * Same open-port check as `scanPorts`, but it waits for a permit from the shared `semaphore`,
     * so callers can cap how many sockets are open at once.
     */
    internal suspend fun probePort(
        semaphore: Semaphore,
        host: String,
        port: Int,
        timeoutMs: Int,
        title: String,
        target: TvBoxEndpoint,
        source: String
    ): AdbScanResult? = semaphore.withPermit {
        if (!canOpenTcpSocket(host, port, timeoutMs)) return@withPermit null
        AdbScanResult(
            endpoint = target.copy(
                title = title,
                address = host,
                port = port
            ),
            source = source
        )
    }

    /**
     * Pairs are deduplicated before probing, and each result's title gets "(host:port)" appended.
     */
    private suspend fun scanHostPorts(
        hostPorts: List<Pair<String, Int>>,
        title: String,
        source: String,
        timeoutMs: Int,
        baseEndpoint: TvBoxEndpoint
    ): List<AdbScanResult> = coroutineScope {
        hostPorts
            .distinct()
            .map { (host, port) ->
                async {
                    if (!canOpenTcpSocket(host, port, timeoutMs)) return@async null
                    AdbScanResult(
                        endpoint = baseEndpoint.copy(
                            title = "$title ($host:$port)",
                            address = host,
                            port = port
                        ),
                        source = source
                    )
                }
            }
            .mapNotNull { it.await() }
    }

    private fun canOpenTcpSocket(host: String, port: Int, timeoutMs: Int): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
        }.isSuccess
    }

    /**
     * Works only for addresses with four numeric dot-separated parts; anything else, such as a
     * hostname, yields an empty list. The result is the 253 other hosts from .1 to .254 under the
     * same first three parts.
     */
    private fun subnet24Hosts(endpoint: TvBoxEndpoint): List<String> {
        val parsed = endpoint.address.split('.').mapNotNull { it.toIntOrNull() }
        if (parsed.size != 4) return emptyList()
        val prefix = parsed.take(3).joinToString(".")
        return (1..254)
            .asSequence()
            .map { "$prefix.$it" }
            .filter { host -> host != endpoint.address }
            .toList()
    }

    /**
     * The target itself always comes first. mDNS endpoints follow in discovery order, and any with
     * the same `adbTarget` as an earlier entry are dropped.
     */
    private fun connectCandidates(target: TvBoxEndpoint): List<TvBoxEndpoint> {
        return buildList {
            add(target)
            discoverTlsConnectEndpoints(target.address).forEach { endpoint ->
                add(
                    target.copy(
                        title = "${target.title} (mDNS)",
                        address = endpoint.address,
                        port = endpoint.port
                    )
                )
            }
        }.distinctBy { it.adbTarget }
    }

    private data class DiscoveredAdbEndpoint(
        val address: String,
        val port: Int
    )

    /**
     * Collects `adb-tls-connect` announcements until the preferred address is seen or the timeout
     * passes. It blocks the calling thread while waiting.
     */
    private fun discoverTlsConnectEndpoints(preferredAddress: String): List<DiscoveredAdbEndpoint> {
        val latch = CountDownLatch(1)
        val discovered = mutableListOf<DiscoveredAdbEndpoint>()
        /**
         * A non-reference-counted multicast lock is held for the lookup so mDNS traffic is
         * received over Wi-Fi. If it cannot be created, discovery continues without it.
         */
        val multicastLock = runCatching {
            val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifi.createMulticastLock("").apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
        val mdns = AdbMdns(appContext, "adb-tls-connect") { host, port ->
            val address = host?.hostAddress?.substringBefore('%').orEmpty()
            if (address.isNotBlank() && port > 0) {
                // The list is guarded because both the mDNS callback and the waiting thread use
                // it.
                synchronized(discovered) {
                    if (discovered.none { it.address == address && it.port == port }) {
                        discovered += DiscoveredAdbEndpoint(address, port)
                    }
                }
            }
            if (address == preferredAddress) {
                latch.countDown()
            }
        }

        return runCatching {
            mdns.start()
            latch.await(MDNS_DISCOVERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            synchronized(discovered) {
                // Order: the preferred address, then the same /24 as the preferred address, then
                // address text and port.
                discovered.sortedWith(
                    compareByDescending<DiscoveredAdbEndpoint> { it.address == preferredAddress }
                        .thenByDescending { sameSubnet24(preferredAddress, it.address) }
                        .thenBy { it.address }
                        .thenBy { it.port }
                )
            }
        }.getOrDefault(emptyList()).also {
            // The also block runs whether discovery succeeded or failed, so mDNS is stopped and
            // the lock released every time.
            runCatching { mdns.stop() }
            runCatching { multicastLock?.release() }
        }
    }

    /**
     * Compares the first three dot-separated parts as text and needs exactly four parts on both
     * sides.
     */
    private fun sameSubnet24(address: String, other: String): Boolean {
        val left = address.split('.')
        val right = other.split('.')
        return left.size == 4 && right.size == 4 && left.take(3) == right.take(3)
    }

    /**
     * Builds the Russian user message. An open port with an auth error asks the user to confirm
     * RSA on the TV or to pair; an open port otherwise reports an unfinished connection; a closed
     * port lists the ports tried without an attempt counter.
     */
    private fun connectionMessage(
        target: TvBoxEndpoint,
        rawError: String,
        portOpen: Boolean,
        attempt: Int,
        candidates: List<TvBoxEndpoint>
    ): String {
        val candidatePorts = candidates.joinToString(", ") { it.port.toString() }
        return when {
            portOpen && isAuthRejection(rawError) ->
                "ADB порт открыт, ждём подтверждение RSA на экране ТВ. Если окно не появилось, выполните pairing. Порты: $candidatePorts. Попытка $attempt/$CONNECT_ATTEMPTS. Деталь: $rawError"

            portOpen -> "ADB порт открыт, но подключение не завершено. Порты: $candidatePorts. Попытка $attempt/$CONNECT_ATTEMPTS. Деталь: $rawError"

            else -> "ADB порт недоступен. Проверены порты: $candidatePorts. Деталь: $rawError"
        }
    }

    /**
     * Case-insensitive substring checks; "unauthor" matches both "unauthorized" and
     * "unauthorised".
     */
    private fun isAuthRejection(raw: String): Boolean =
        raw.contains("authentication", ignoreCase = true) ||
                raw.contains("rejected by peer", ignoreCase = true) ||
                raw.contains("unauthor", ignoreCase = true)
}
