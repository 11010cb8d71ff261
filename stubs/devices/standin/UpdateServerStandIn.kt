// Stand-in for the update and diagnostics server the app calls at https://diagnostics.example/tvbox/
// (UpdateRepository, DiagnosticsRepository). Test classpath only. It serves HTTPS on 127.0.0.1 with the
// key tools/stand-in-keys.sh makes (target/stand-in-key.p12); runs reach it under the app's own host name
// through -Djdk.net.hosts.file=stubs/hosts and the trust store target/stand-in-trust.p12 (surefire's argLine).
// GET /tvbox/update.json: the manifest, with size and SHA-256 computed from apkFile in dataDir;
// GET /tvbox/<apk name>: that file; POST /tvbox/diagnostics.php: the body stored in dataDir/reports/.
package standin

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class UpdateServerStandIn(val dataDir: File, private val port: Int = 443) : Closeable {
    @Volatile var versionCode: Int = 39
    @Volatile var versionName: String = "0.1.38"
    @Volatile var notes: List<String> = listOf("Обновление с тестового сервера")
    /** Serves APK bytes that differ from the ones the manifest's SHA-256 describes (same size). */
    @Volatile var corruptApk: Boolean = false
    /** Answers diagnostics with HTTP 500. */
    @Volatile var failDiagnostics: Boolean = false

    val apkFile: File = File(dataDir, "tvbox-companion.apk")
    private val reportsDir = File(dataDir, "reports")
    val reports: List<File>
        get() = reportsDir.listFiles()?.sortedBy { it.name }.orEmpty()

    private val server = MockWebServer()
    private var reportCount = 0

    fun start(): UpdateServerStandIn {
        reportsDir.mkdirs()
        if (!apkFile.exists()) {
            apkFile.writeBytes("TVBox Companion update stand-in: placeholder APK, never installed.\n".repeat(200).toByteArray())
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.useHttps(sslContext().socketFactory, false)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath
        return when {
            request.method == "GET" && path == "/tvbox/update.json" -> json(manifest())
            request.method == "GET" && path == "/tvbox/${apkFile.name}" -> {
                val bytes = apkFile.readBytes()
                if (corruptApk && bytes.isNotEmpty()) bytes[0] = (bytes[0].toInt() xor 0xFF).toByte()
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(bytes))
            }
            request.method == "POST" && path == "/tvbox/diagnostics.php" -> {
                if (failDiagnostics) return MockResponse().setResponseCode(500).setBody("stand-in: diagnostics disabled")
                val name = synchronized(this) { "report-${System.currentTimeMillis()}-${++reportCount}.json" }
                File(reportsDir, name).writeBytes(request.body.readByteArray())
                json(JSONObject().put("ok", true).put("savedTo", "reports/$name"))
            }
            else -> MockResponse().setResponseCode(404).setBody("not found")
        }
    }

    private fun manifest(): JSONObject {
        val bytes = apkFile.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("apkUrl", "https://diagnostics.example/tvbox/${apkFile.name}")
            .put("apkSha256", sha256)
            .put("apkSize", bytes.size.toLong())
            .put("mandatory", false)
            .put("notes", JSONArray(notes))
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun sslContext(): SSLContext {
        // The key sits beside the trust store surefire names (both in target/).
        val trustStore = System.getProperty("javax.net.ssl.trustStore")
        val keyFile = trustStore?.let { File(it).resolveSibling("stand-in-key.p12") } ?: File("target/stand-in-key.p12")
        val password = "stand-in".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
