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
import standin.TvBoxStandIn

/** A MonitoringViewModel on the Robolectric application, its state collected as TVBoxApp collects it. */
internal class Live {
    val model = MonitoringViewModel(RuntimeEnvironment.getApplication())

    init {
        CoroutineScope(Dispatchers.Main).launch { model.state.collect {} }
        Screen.settle()
    }

    /** The state after the main looper has run: the nested combines pass a change on one stage per turn. */
    val s: MonitoringUiState get() = Screen.settle().let { model.state.value }

    fun until(seconds: Long = 90, done: (MonitoringUiState) -> Boolean) =
        assertTrue("timed out; log: ${s.connectionLogs}", Screen.waitFor(seconds) { done(s) })

    fun logged(text: String) = s.connectionLogs.any { text in it }

    /** Types the box's code and pairs (job 4), which scans and connects; waits for the first snapshot and MiSound check. */
    fun pair(box: TvBoxStandIn) {
        model.updatePairingCode(box.pairingCode)
        model.pairSelectedBox()
        until { it.connection.isConnected && !it.isConnecting && !it.miSound.isBusy }
    }
}

internal fun TvBoxStandIn.file(path: String) = File(stateDir, path)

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

    // Jobs 4, 7, 8, 9, 10 and 3 over one paired session; the box's state is edited before and during it.
    @Test
    fun pairedSessionMonitorsActsAndRemembersTheBox() = withStandIns(tmp.root) { standIns ->
        val box = standIns.box
        box.file("props").apply { writeText(readText().replace("ro.product.model=MIBOX4", "ro.product.model=MIBOX4-T1")) }
        box.file("proc/uptime").writeText("7322.5 100.0\n")
        box.file("top.txt").appendText(" 3333 u0_a200      91.0% 120M com.example.heavy_app\n 2230 u0_a95  1.0%  40M com.netflix.ninja:service\n")
        box.file("sys/class/thermal/thermal_zone3").mkdirs()
        box.file("sys/class/thermal/thermal_zone3/type").writeText("soc-thermal\n")
        box.file("sys/class/thermal/thermal_zone3/temp").writeText("70000\n")
        val live = Live()
        // Job 4: the code pairs the app's key with the box, then the scan connects.
        live.pair(box)
        assertTrue(live.logged("Pairing выполнен"))
        assertTrue(box.file("authorized_keys").readText().isNotBlank())

        // Job 7: the first snapshot is computed from the box's state.
        with(live.s.snapshot) {
            assertEquals("MIBOX4-T1", identity.model)
            assertEquals("Xiaomi", identity.manufacturer)
            assertEquals("2ч 2м", uptime)
            assertEquals(listOf(70f, 48f, 45f), listOf(temperatures.cpu, temperatures.gpu, temperatures.memory).map { it.currentCelsius })
            assertEquals(1983484L / 1024, memory.totalMb)
            assertEquals(842200L / 1024, memory.freeMb)
            assertTrue(storage.totalMb > 0)
            val heavy = runningApps.first { it.name == "com.example.heavy_app" }
            assertEquals("ПЕРЕПОТРЕБЛЯЕТ" to "CPU 91.0%", heavy.healthStatus to heavy.healthReason)
            assertEquals("org.jellyfin.androidtv", foregroundApp.packageName)
            assertEquals("org.jellyfin.androidtv", mediaPlayback.appName)
            assertTrue("package:com.netflix.ninja" in userPackages)
            assertTrue(systemInfo.codecs.any { it.name == "OMX.amlogic.hevc.decoder.awesome2" && it.hardware })
            assertEquals("Widevine DRM: версия 16.0.0, уровень L1", systemInfo.certificates.first())
            assertTrue("3840 x 2160" in systemInfo.displayMode && "HDMI" in systemInfo.audioOutput)
        }
        // Job 7: refresh shows a change made on the box.
        box.file("dumpsys/activity.txt").writeText("  topResumedActivity=ActivityRecord{1 u0 com.netflix.ninja/.ui.MainActivity t3}\n")
        live.model.refresh()
        live.until(20) { it.snapshot.foregroundApp.packageName == "com.netflix.ninja" }

        // Job 9: the chosen CPU sensor replaces the hottest one and is kept in settings.
        live.model.selectTemperatureSensor("cpu", "cpu-thermal")
        assertEquals(52f, live.s.snapshot.temperatures.cpu.currentCelsius)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tvbox_companion_state", 0)
        assertEquals("cpu-thermal", prefs.getString("selected_cpu_sensor", null))
        // Job 8: autoRefresh reads the temperatures again over ADB, still from the chosen sensor.
        box.file("sys/class/thermal/thermal_zone0/temp").writeText("61000\n")
        live.until(20) { !it.isRefreshing }
        live.model.autoRefresh()
        live.until(20) { it.snapshot.temperatures.cpu.currentCelsius == 61f }
        assertEquals("cpu-thermal", live.s.snapshot.temperatures.cpu.selectedSensorName)

        // Job 10: closing an app, clearing memory and app caches reach the box; the list shown after Close lacks the app.
        // Close on one of its processes stops the whole package.
        assertTrue(live.s.snapshot.runningApps.any { it.name == "com.netflix.ninja" })
        live.model.closeApp("com.netflix.ninja:service")
        live.until(30) { _ -> live.logged("Закрываем com.netflix.ninja:service: готово") }
        assertTrue(live.s.snapshot.runningApps.none { it.name.startsWith("com.netflix.ninja") })
        live.model.clearMemory()
        live.model.clearAppCache()
        live.until(30) { it.connectionLogs.count { line -> ": готово" in line } == 3 }
        val actions = box.file("actions.log").readText()
        listOf("am force-stop com.netflix.ninja", "am kill-all", "cmd package trim-caches 999G").forEach { assertTrue(it, it in actions) }

        // Job 3: the connected box is remembered among the saved boxes and can be picked.
        val remembered = live.s.settings.savedBoxes.single { it.id == "box-127.0.0.1-5555" }
        live.model.selectBox(remembered.id)
        assertEquals(remembered, live.s.settings.selectedBox)
        assertFalse(live.s.connection.isConnected)
    }

    // Jobs 6 and 11: connect and disconnect with the log; after resetAdbKey the box refuses the app until it pairs again
    // (that refused connect also shows the connect guard preferredConnectResults at work).
    @Test
    fun connectDisconnectAndResetKey() = withStandIns(tmp.root) { standIns ->
        val box = standIns.box
        val live = Live()
        live.pair(box)
        live.model.disconnectBox()
        assertFalse(live.s.connection.isConnected)
        live.until(20) { _ -> live.logged("ADB отключен") }
        live.model.connectSelectedBox()
        live.until { it.connection.isConnected && !it.isConnecting }
        assertEquals("127.0.0.1:5555", live.s.connection.endpoint)
        assertTrue(live.logged("Подключаем 127.0.0.1:5555") && live.logged("ADB подключен: 127.0.0.1"))

        live.model.resetAdbKey()
        live.until(20) { it.actionStatus.orEmpty().startsWith("ADB-ключ сброшен") }
        live.model.connectSelectedBox()
        live.until(180) { it.actionStatus.orEmpty().contains("ни один connect-порт не принял ключ") }
        assertFalse(live.s.connection.isConnected)
        // preferredConnectResults: the scan lists the pairing port, but it is never tried as a connect port.
        assertTrue(live.s.adbScanResults.any { it.endpoint.port == box.pairingPort })
        assertTrue(live.logged("Подключаем 127.0.0.1:5555") && !live.logged("Подключаем 127.0.0.1:${box.pairingPort}"))
        live.pair(box)
    }

    // Job 12: MiSound read, shown on the TV, switched, edited, applied and preset; bands kept for the next start.
    @Test
    fun miSoundChecksSwitchesAppliesAndKeepsBands() = withStandIns(tmp.root) { standIns ->
        val box = standIns.box
        val levels = box.file("misound/misound_geq_level")
        levels.writeText("40,42,44,46,48,50,52,54,56,58,60,62\n")
        val live = Live()
        live.pair(box)
        live.until(30) { it.miSound.status == "MiSound прочитан" && !it.miSound.isBusy }
        assertEquals((40..62 step 2).toList(), live.s.miSound.bands.map { it.value })
        assertTrue(live.s.miSound.enabled)

        live.model.checkMiSoundOnTv()
        live.until(30) { it.miSound.status == "Меню шкал MiSound открыто и закрыто" }
        val actions = box.file("actions.log").readText()
        assertTrue("MiSoundCustomActivity" in actions && "input keyevent DPAD_CENTER" in actions)

        live.model.setMiSoundEnabled(false)
        live.until(30) { !it.miSound.isBusy }
        assertEquals("0", box.file("misound/misound_enable").readText().trim())

        live.model.updateMiSoundBand(0, 130)
        live.model.applyMiSoundBands()
        live.until(30) { !it.miSound.isBusy }
        assertEquals("100," + (42..62 step 2).joinToString(","), levels.readText().trim())

        val bass = listOf(68, 66, 62, 56, 52, 50, 48, 48, 50, 50, 50, 50)
        live.model.applyMiSoundPreset("bass")
        live.until(30) { !it.miSound.isBusy }
        assertEquals(bass.joinToString(","), levels.readText().trim())
        assertEquals(bass, Live().s.miSound.bands.map { it.value })
    }
}
