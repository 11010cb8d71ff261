/*
 * Posts a JSON diagnostics report to one HTTP endpoint on the IO dispatcher and returns the reply
 * body. The report is written as UTF-8 and the status is read. Any status outside 200..299 becomes
 * an IllegalStateException that carries the status and the error body. The connection is
 * disconnected on success and on failure alike.
 */
package com.draradex.companion.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiagnosticsRepository(
    private val endpointUrl: String = DEFAULT_DIAGNOSTICS_URL,
) {
    suspend fun send(reportJson: String): String = withContext(Dispatchers.IO) {
        val connection = URL(endpointUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            connection.outputStream.use { it.write(reportJson.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // On an error status the error stream can be null, and the body then falls back to
                // empty text, so the exception message still shows the status.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (status !in 200..299) {
                throw IllegalStateException("Диагностика не отправлена: HTTP $status $body")
            }
            body
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_DIAGNOSTICS_URL = "https://diagnostics.example/tvbox/diagnostics.php"
    }
}
