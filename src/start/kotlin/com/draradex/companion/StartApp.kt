/*
 * Launches MainActivity under Robolectric against the StandIns in target/start and drives it as a
 * user would. In ADB mode it types the box's pairing code on the settings screen and pairs; in
 * webOS mode it relies on connect-on-start. MonitoringViewModel's state is read through the same
 * ViewModelProvider the activity uses, and Screen.waitFor polls it while idling the main looper.
 * Once connected, it waits for an update offer, sends diagnostics, prints the outcome and the log,
 * then draws each tab to a PNG.
 */
package com.draradex.companion

import androidx.lifecycle.ViewModelProvider
import com.draradex.companion.domain.ConnectionMode
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false` (add -Dstart.mode=webos
 * for LG webOS). Opens MainActivity with the stand-ins on 127.0.0.1, pairs through the settings screen (ADB) or
 * connects on start (LG), sends diagnostics, prints the connection log and saves target/start-<tab>.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h2000dp-port-mdpi")
class StartApp {
    @Test
    fun start() {
        // Any start.mode other than webos, including none, takes the ADB path.
        val webOs = System.getProperty("start.mode") == "webos"
        // The folder is deleted first so files from an earlier run are not reused.
        StandIns(File("target/start").apply { deleteRecursively() }).use { standIns ->
            standIns.pointApp(if (webOs) ConnectionMode.LG_WEBOS else ConnectionMode.ADB, connectOnStart = webOs)
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                val model = ViewModelProvider(activity)[MonitoringViewModel::class.java]
                Screen.settle()
                if (!webOs) {
                    Screen.click(activity, "Settings")
                    Screen.type(activity, "Code", standIns.box.pairingCode)
                    Screen.click(activity, "Pair")
                }
                // The result is only printed, never asserted, so a timeout still goes on to the
                // diagnostics and the screenshots.
                val connected = Screen.waitFor(180) { model.state.value.connection.isConnected && !model.state.value.isConnecting }
                // The update check gets 10 s and is not asserted; a missing offer prints as null
                // below.
                Screen.waitFor(10) { model.state.value.updateStatus.updateInfo != null }
                Screen.click(activity, "Settings")
                Screen.click(activity, "Send diagnostics")
                Screen.waitFor(20) { !model.state.value.isSendingDiagnostic }
                println("StartApp: connected = $connected, ${model.state.value.connection.status}")
                println("StartApp: update offered = ${model.state.value.updateStatus.updateInfo?.versionName}, diagnostics: ${model.state.value.diagnosticStatus}")
                println("StartApp: connection log, oldest first:")
                // Reversed for printing, because connectionLogs holds the newest line first.
                model.state.value.connectionLogs.reversed().forEach { println("  $it") }
                listOf("Monitoring", "Settings", "Hidden", "Update").forEach { tab ->
                    Screen.click(activity, tab)
                    val png = Screen.capture(activity, File("target/start-${tab.lowercase()}.png"))
                    println("StartApp: $tab -> ${png.absolutePath}")
                }
            }
        }
    }
}
