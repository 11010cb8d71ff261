// Stand-in for the Android TV box (a Xiaomi Mi Box) reached over wireless ADB; test classpath only.
// On 127.0.0.1 it speaks the device side of the ADB wire protocol as com.tananaev:adblib speaks it as
// a client (CNXN, AUTH with a real RSA check against the keys it has authorized, OPEN "shell:",
// WRTE/OKAY/CLSE), and takes the plain pairing exchange of the libadb replacement on a second port
// ("PAIR <code> <base64 X.509 RSA public key>" -> "OK" / "FAIL ..."). Shell commands run with /bin/sh;
// the box's paths are mapped into stateDir, where small scripts (TvBoxState) answer for getprop,
// dumpsys, pm, top, am, cmd, input, settings, logcat and app_process. Nothing is written outside stateDir.
package standin

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TvBoxStandIn(
    val stateDir: File,
    val pairingCode: String = "482913",
    adbPort: Int = 5555,
    pairingPort: Int = 0,
) : Closeable {
    private val wantedAdbPort = adbPort
    private val wantedPairingPort = pairingPort
    private val adbServer = ServerSocket()
    private val pairServer = ServerSocket()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    // Every command runs in its own session (setsid); close() ends every process of these sessions.
    private val sessions = ConcurrentHashMap.newKeySet<Long>()
    private val keysFile get() = File(stateDir, "authorized_keys")
    @Volatile private var closed = false

    val adbPort: Int get() = if (adbServer.isBound) adbServer.localPort else wantedAdbPort
    val pairingPort: Int get() = if (pairServer.isBound) pairServer.localPort else wantedPairingPort

    fun start(): TvBoxStandIn {
        TvBoxState.write(stateDir)
        val loopback = InetAddress.getByName("127.0.0.1")
        adbServer.reuseAddress = true
        adbServer.bind(InetSocketAddress(loopback, wantedAdbPort))
        pairServer.bind(InetSocketAddress(loopback, wantedPairingPort))
        serve(adbServer) { AdbSession(it).run() }
        serve(pairServer, ::pair)
        return this
    }

    override fun close() {
        closed = true
        runCatching { adbServer.close() }
        runCatching { pairServer.close() }
        sockets.forEach { runCatching { it.close() } }
        killSessions(sessions.toSet())
    }

    private fun serve(server: ServerSocket, handler: (Socket) -> Unit) = daemon {
        while (!closed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            sockets += socket
            daemon {
                runCatching { socket.use(handler) }
                sockets -= socket
            }
        }
    }

    private fun pair(socket: Socket) {
        val parts = socket.getInputStream().bufferedReader().readLine().orEmpty().trim().split(" ")
        val key = parts.getOrNull(2)
        val answer = when {
            parts.size != 3 || parts[0] != "PAIR" || parts[1] != pairingCode -> "FAIL wrong pairing code"
            runCatching { publicKey(key!!) }.isFailure -> "FAIL bad public key"
            else -> synchronized(this) {
                if (key!! !in authorizedKeys()) keysFile.appendText(key + "\n")
                "OK"
            }
        }
        socket.getOutputStream().apply { write("$answer\n".toByteArray()); flush() }
    }

    private fun authorizedKeys(): List<String> = synchronized(this) {
        if (keysFile.exists()) keysFile.readLines().map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
    }

    private fun publicKey(base64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))

    // adblib signs with RSA/ECB/NoPadding over its PKCS#1 type-1 padding, which ends in the SHA-1
    // DigestInfo prefix, followed by the token: exactly what NONEwithRSA checks over prefix + token.
    private fun verify(token: ByteArray, signature: ByteArray): Boolean = authorizedKeys().any { key ->
        runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initVerify(publicKey(key))
                update(SHA1_DIGEST_INFO + token)
                verify(signature)
            }
        }.getOrDefault(false)
    }

    /** Paths of the box that the app reads or writes, moved into the state folder. */
    private fun rewrite(command: String): String =
        BOX_PATHS.replace(command) { stateDir.absolutePath + it.value }

    private fun startCommand(command: String): Process {
        val builder = ProcessBuilder("setsid", "/bin/sh", "-c", rewrite(command))
            .directory(stateDir)
            .redirectErrorStream(true)
        builder.environment()["PATH"] = "${stateDir.absolutePath}/bin:${System.getenv("PATH")}"
        return builder.start().also {
            sessions += it.pid()
            it.outputStream.close()
        }
    }

    private fun killSessions(ids: Set<Long>) {
        File("/proc").listFiles().orEmpty().mapNotNull { it.name.toLongOrNull() }.forEach { pid ->
            val stat = runCatching { File("/proc/$pid/stat").readText() }.getOrNull() ?: return@forEach
            // Fields after "(comm) ": state, ppid, pgrp, session.
            val session = stat.substringAfterLast(") ").split(" ").getOrNull(3)?.toLongOrNull()
            if (session in ids) ProcessHandle.of(pid).ifPresent { it.destroyForcibly() }
        }
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** One ADB connection, served on its own thread; streams are handled one after another. */
    private inner class AdbSession(socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = BufferedOutputStream(socket.getOutputStream())
        private val pending = ArrayDeque<Message>()
        private var maxData = MAX_DATA
        private var token = ByteArray(0)
        private var nextLocalId = 1

        fun run() {
            var authorized = false
            while (!closed) {
                val message = next()
                when (message.command) {
                    CNXN -> {
                        maxData = message.arg1.takeIf { it in 256..MAX_DATA } ?: MAX_DATA
                        sendToken()
                    }
                    AUTH -> when (message.arg0) {
                        AUTH_SIGNATURE -> if (verify(token, message.data)) {
                            authorized = true
                            send(CNXN, VERSION, MAX_DATA, banner().toByteArray())
                        } else {
                            sendToken()
                        }
                        // A public key it has not authorized: the box has no user to confirm it.
                        else -> return
                    }
                    OPEN -> if (authorized) openStream(message)
                    // OKAY / WRTE / CLSE of streams already closed need no answer.
                }
            }
        }

        private fun sendToken() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            send(AUTH, AUTH_TOKEN, 0, token)
        }

        private fun banner(): String {
            val props = TvBoxState.props(stateDir)
            return "device::ro.product.name=${props["ro.product.name"]};" +
                "ro.product.model=${props["ro.product.model"]};ro.product.device=${props["ro.product.device"]};"
        }

        private fun openStream(message: Message) {
            val remoteId = message.arg0
            val service = String(message.data, Charsets.UTF_8).trimEnd('\u0000')
            if (!service.startsWith("shell:")) {
                send(CLSE, 0, remoteId)
                return
            }
            val localId = nextLocalId++
            send(OKAY, localId, remoteId)
            val process = startCommand(service.removePrefix("shell:"))
            val chunks = LinkedBlockingQueue<ByteArray>()
            daemon {
                runCatching {
                    process.inputStream.use { stream ->
                        val buffer = ByteArray(maxData)
                        while (true) {
                            val count = stream.read(buffer)
                            if (count < 0) break
                            chunks.put(buffer.copyOf(count))
                        }
                    }
                }
                chunks.put(EOF)
            }
            val deadline = System.nanoTime() + COMMAND_LIMIT_NANOS
            var exitedAt = 0L
            while (true) {
                val chunk = chunks.poll(50, TimeUnit.MILLISECONDS)
                if (chunk === EOF) break
                if (chunk != null) {
                    send(WRTE, localId, remoteId, chunk)
                    // The client closed the stream: like adbd, only the command itself ends; what it
                    // left running in the background stays until close().
                    if (!awaitOkay(localId, remoteId)) {
                        process.destroyForcibly()
                        return
                    }
                    continue
                }
                val now = System.nanoTime()
                if (process.isAlive) {
                    if (now > deadline) {
                        // Over its run time: the command and everything it started end.
                        killSessions(setOf(process.pid()))
                        break
                    }
                } else if (exitedAt == 0L) {
                    exitedAt = now
                } else if (now - exitedAt > GRACE_NANOS) {
                    // A process left running in the background still holds the output open.
                    break
                }
            }
            send(CLSE, localId, remoteId)
        }

        /** False when the client closed the stream instead; other messages wait in [pending]. */
        private fun awaitOkay(localId: Int, remoteId: Int): Boolean {
            while (true) {
                val message = read()
                when {
                    message.arg1 != localId -> pending.addLast(message)
                    message.command == OKAY -> return true
                    message.command == CLSE -> {
                        send(CLSE, localId, remoteId)
                        return false
                    }
                    message.command == WRTE -> send(OKAY, localId, remoteId)
                    else -> pending.addLast(message)
                }
            }
        }

        private fun next(): Message = pending.removeFirstOrNull() ?: read()

        private fun read(): Message {
            val header = ByteArray(24).also { input.readFully(it) }
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = buffer.int
            val arg0 = buffer.int
            val arg1 = buffer.int
            val data = ByteArray(buffer.int).also { input.readFully(it) }
            return Message(command, arg0, arg1, data)
        }

        private fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
            output.write(buffer.array())
            output.flush()
        }
    }

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val VERSION = 0x01000000
        const val MAX_DATA = 4096
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val COMMAND_LIMIT_NANOS = 30_000_000_000L
        const val GRACE_NANOS = 300_000_000L
        val EOF = ByteArray(0)
        val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )
        /** Path starts not preceded by a word character or '/'. */
        val BOX_PATHS = Regex("""(?<![\w/])/(?:data(?![\w.-])|proc/(?:meminfo|uptime|cpuinfo)\b|sys/class/thermal)""")

        fun daemon(body: () -> Unit) = thread(isDaemon = true, block = body)
    }
}
