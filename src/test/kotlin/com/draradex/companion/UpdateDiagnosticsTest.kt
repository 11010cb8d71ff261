package com.draradex.companion

import android.content.Intent
import android.provider.Settings
import com.draradex.companion.data.UpdateRepository
import com.draradex.companion.domain.ConnectionMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 14 (update) and 15 (diagnostics) through MonitoringViewModel against UpdateServerStandIn. */
@RunWith(RobolectricTestRunner::class)
class UpdateDiagnosticsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * listFiles gives null when the folder does not exist, and orEmpty turns that into an empty
     * list, so the "no download" checks pass whether the folder is missing or empty.
     */
    private val updates get() = File(app.cacheDir, "updates").listFiles().orEmpty().toList()
    private val MonitoringViewModel.update get() = state.value.updateStatus

    /** A fresh view model (its start checks for updates) with the stand-ins running; waits for that check. */
    private fun withApp(body: (StandIns, MonitoringViewModel) -> Unit) = StandIns(tmp.root).use { s ->
        s.pointApp(ConnectionMode.ADB)
        val scope = CoroutineScope(Dispatchers.Main)
        try {
            val model = MonitoringViewModel(app).also { m -> scope.launch { m.state.collect {} } }
            // Fails at once if the start-up check produced no updateInfo within the wait.
            assertTrue(Screen.waitFor(20) { model.update.updateInfo != null })
            body(s, model)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun checkAndInstallUpdate() = withApp { s, model ->
        assertEquals(s.server.versionCode, model.update.updateInfo!!.versionCode)
        assertTrue(model.update.hasUpdate)
        // The test expects the server's version 38 not to count as an update, so hasUpdate turns
        // false after the re-check.
        s.server.versionCode = 38
        model.checkForUpdates()
        assertTrue(Screen.waitFor(15) { model.update.updateInfo!!.versionCode == 38 && !model.update.isChecking })
        assertFalse(model.update.hasUpdate)

        // Without the unknown-sources permission: the system settings, no download.
        model.installUpdate()
        assertTrue(Screen.waitFor(15) { model.update.error?.startsWith("Разрешите установку") == true })
        // nextStartedActivity takes the intent off the queue, so the read below sees the installer
        // intent and not this settings one.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertTrue(updates.isEmpty())

        // Only with this grant does installUpdate go on to download the APK and open the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        model.installUpdate()
        assertTrue(Screen.waitFor(15) { model.update.installStatus == "Открыт системный установщик" })
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://com.draradex.companion.fileprovider/"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content URI proves the file the installer gets is byte for byte the
        // server's APK.
        app.contentResolver.openInputStream(install.data!!)!!.use { assertArrayEquals(s.server.apkFile.readBytes(), it.readBytes()) }
    }

    @Test
    fun downloadChecksAndManifestHttpError() = withApp { s, model ->
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = model.update.updateInfo!!
        // The APK grows after the check: both size and hash differ from the manifest's.
        s.server.apkFile.appendText("extra")
        model.installUpdate()
        assertTrue(Screen.waitFor(15) { model.update.error?.startsWith("APK обновления не прошёл проверку: размер") == true })
        assertTrue(model.update.error!!.startsWith("APK обновления не прошёл проверку: размер ${info.apkSize + 5} байт, ожидался ${info.apkSize}; SHA-256 "))

        // Same size, other bytes: only the hash differs.
        model.checkForUpdates()
        // The re-check makes the manifest match the grown file, so only the corrupted bytes can
        // fail the check below.
        assertTrue(Screen.waitFor(15) { model.update.updateInfo!!.apkSize == info.apkSize + 5 && !model.update.isChecking })
        s.server.corruptApk = true
        model.installUpdate()
        assertTrue(Screen.waitFor(15) { model.update.error?.startsWith("APK обновления не прошёл проверку: SHA-256 ") == true })
        assertTrue(model.update.error!!.endsWith(", ожидался ${model.update.updateInfo!!.apkSha256}"))
        // A failed check launches nothing and leaves no file in the updates folder.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(updates.isEmpty())

        // The failure is caught as a Result, and its message must carry the HTTP status and text.
        val missing = runBlocking { runCatching { UpdateRepository("https://diagnostics.example/tvbox/none.json").checkForUpdate() } }
        assertEquals("Обновление недоступно: HTTP 404 not found", missing.exceptionOrNull()?.message)
    }

    @Test
    fun sendDiagnostics() = withApp { s, model ->
        model.sendDiagnostics()
        assertTrue(Screen.waitFor(15) { model.state.value.diagnosticStatus == "Диагностика отправлена" })
        val report = JSONObject(s.server.reports.single().readText())
        val settings = report.getJSONObject("settings")
        assertEquals("127.0.0.1", settings.getString("manualAddress"))
        assertEquals(s.box.adbPort.toString(), settings.getString("manualPort"))
        assertEquals("ADB", settings.getString("connectionMode"))
        // pointApp left connectOnStart false, so no box connection exists when the report is
        // built.
        assertFalse(report.getJSONObject("connection").getBoolean("isConnected"))
        assertEquals(s.server.versionCode, report.getJSONObject("update").getInt("availableVersionCode"))
        assertTrue(report.getJSONArray("logs").getString(0).endsWith("Отправка диагностики"))
        assertTrue(model.state.value.connectionLogs.first().contains(s.server.reports.single().name))

        s.server.failDiagnostics = true
        model.sendDiagnostics()
        assertTrue(Screen.waitFor(15) { model.state.value.diagnosticStatus?.startsWith("Ошибка") == true })
        assertEquals("Ошибка отправки диагностики: Диагностика не отправлена: HTTP 500 stand-in: diagnostics disabled", model.state.value.diagnosticStatus)
        // The refused upload is not stored, so the server still holds only the first report.
        assertEquals(1, s.server.reports.size)
    }
}
