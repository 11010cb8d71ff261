package com.draradex.companion.data

import android.content.Context
import com.draradex.companion.domain.UpdateInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateRepository(
    private val manifestUrl: String = DEFAULT_UPDATE_URL,
) {
    /** Reads the update manifest; throws IllegalStateException with the status and body on a non-2xx answer. */
    suspend fun checkForUpdate(): UpdateInfo = withContext(Dispatchers.IO) {
        val json = JSONObject(get(manifestUrl) { it.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() } })
        val notes = json.optJSONArray("notes")
        UpdateInfo(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            apkSha256 = json.getString("apkSha256"),
            apkSize = json.getLong("apkSize"),
            mandatory = json.optBoolean("mandatory", false),
            notes = (0 until (notes?.length() ?: 0)).map { notes!!.getString(it) },
        )
    }

    /** Downloads the APK into cacheDir/updates (shared by res/xml/file_paths.xml) and checks size and SHA-256. */
    suspend fun downloadApk(context: Context, info: UpdateInfo): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "update-${info.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        get(info.apkUrl) { input ->
            apk.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        val size = apk.length()
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        val problems = listOfNotNull(
            "размер $size байт, ожидался ${info.apkSize}".takeIf { size != info.apkSize },
            "SHA-256 $sha256, ожидался ${info.apkSha256}".takeIf { !sha256.equals(info.apkSha256, ignoreCase = true) },
        )
        if (problems.isNotEmpty()) {
            apk.delete()
            throw IllegalStateException("APK обновления не прошёл проверку: ${problems.joinToString("; ")}")
        }
        apk
    }

    private fun <T> get(url: String, read: (java.io.InputStream) -> T): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds, as in DiagnosticsRepository: 10 s to connect and 15 s for each read.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                val body = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                throw IllegalStateException("Обновление недоступно: HTTP $status $body")
            }
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_UPDATE_URL = "https://diagnostics.example/tvbox/update.json"
    }
}
