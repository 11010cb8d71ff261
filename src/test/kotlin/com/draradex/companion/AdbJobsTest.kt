package com.draradex.companion

import com.draradex.companion.domain.ConnectionMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A MonitoringViewModel on the Robolectric application, its state collected as TVBoxApp collects it. */
internal class Live {
    val model = MonitoringViewModel(RuntimeEnvironment.getApplication())

    init {
        CoroutineScope(Dispatchers.Main).launch { model.state.collect {} }
        Screen.settle()
    }

    val s: MonitoringUiState get() = model.state.value

    fun until(seconds: Long = 90, done: (MonitoringUiState) -> Boolean) =
        assertTrue("timed out; log: ${s.connectionLogs}", Screen.waitFor(seconds) { done(s) })

    fun logged(text: String) = s.connectionLogs.any { text in it }
}

/** Starts the stand-ins in [dir], points the app's saved settings at them, runs [body], closes them. */
internal fun withStandIns(dir: File, mode: ConnectionMode = ConnectionMode.ADB, body: (StandIns) -> Unit) =
    StandIns(dir).use { it.pointApp(mode); body(it) }

@RunWith(RobolectricTestRunner::class)
class AdbJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    // Job 2: settings typed into one view model are what the next one starts with.
    @Test
    fun settingsAreSavedAndRestoredOnTheNextStart() = withStandIns(tmp.root) {
        val first = Live().model
        first.updateManualAddress(" 127.0.0.1 ")
        first.updateManualPort("55:56")
        first.updatePairingPort("3 7 0 1 5")
        first.selectTemperatureSensor("memory", "ddr-thermal")
        first.setConnectionMode(ConnectionMode.LG_WEBOS)
        first.setConnectOnStart(true)
        val restored = Live().s.settings
        assertEquals("127.0.0.1", restored.manualAddress)
        assertEquals("5556", restored.manualPort)
        assertEquals("37015", restored.pairingPort)
        assertEquals("ddr-thermal", restored.selectedMemorySensor)
        assertEquals(ConnectionMode.LG_WEBOS, restored.connectionMode)
        assertTrue(restored.connectOnStart)
    }

    // Job 5: the scan lists the box's ADB and pairing ports; picking one fills the manual fields.
    @Test
    fun scanListsTheBoxPortsAndPickOneFillsTheManualFields() = withStandIns(tmp.root) { standIns ->
        val box = standIns.box
        val live = Live()
        live.model.scanAdbPorts()
        live.until(60) { !it.isScanningAdb && it.adbScanStatus.orEmpty().startsWith("ADB scan:") }
        val found = live.s.adbScanResults.filter { it.endpoint.address == "127.0.0.1" }
        assertTrue(found.map { it.endpoint.port }.containsAll(listOf(box.adbPort, box.pairingPort)))
        live.model.selectScannedAdb(found.first { it.endpoint.port == box.pairingPort })
        assertEquals(box.pairingPort.toString(), live.s.settings.manualPort)
        assertFalse(live.s.connection.isConnected || live.logged("Подключаем"))
    }
}
