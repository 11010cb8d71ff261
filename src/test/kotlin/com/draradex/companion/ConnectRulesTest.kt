/*
 * Checks the guards MonitoringViewModel puts around connecting and pairing, on the Robolectric
 * application pointed at the StandIns by withStandIns. Each test calls the model directly, reads
 * state through Live.s, which settles the main looper first, and checks statuses, log lines and
 * files in the box's state folder. The tests cover blank and malformed inputs, the connect
 * cooldown, a wrong code, a disconnect overtaking an attempt in flight, and saved preferences that
 * fail to parse.
 */
package com.draradex.companion

import com.draradex.companion.domain.ConnectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    // Blank IP, the 3 s cooldown (a rejected blank attempt starts it too), the pairing input checks and a wrong code.
    @Test
    fun connectAndPairingInputsAreChecked() = withStandIns(tmp.root, ConnectionMode.LG_WEBOS) { standIns ->
        val live = Live()
        val model = live.model
        model.updateManualAddress(" ")
        model.connectSelectedBox()
        // The blank address is caught on the first call; the immediate second call lands in the
        // cooldown that this rejected attempt started, so the blank-IP line is logged exactly
        // once.
        assertEquals("Введите IP ТВ бокса", live.s.connection.status)
        model.connectSelectedBox()
        assertTrue(live.logged("Подключение пропущено: слишком частые попытки"))
        assertEquals(1, live.s.connectionLogs.count { "Подключение отменено: IP пустой" in it })

        model.setConnectionMode(ConnectionMode.ADB)
        model.connectSelectedBox()
        assertTrue(live.logged("ADB scan отменён: IP пустой"))
        // Each edit fixes one more input before a pair attempt, so the statuses show the checks in
        // order: address, then pairing port (0 is rejected), then code ("12 3" is rejected).
        val statuses = listOf<() -> Unit>(
            {},
            { model.updateManualAddress("127.0.0.1"); model.updatePairingPort("0") },
            { model.updatePairingPort(standIns.box.pairingPort.toString()); model.updatePairingCode("12 3") },
        ).map { edit ->
            edit()
            model.pairSelectedBox()
            live.s.actionStatus
        }
        assertEquals(listOf("Введите IP ТВ бокса", "Введите pairing-порт", "Введите pairing-код"), statuses)
        assertFalse(live.s.isPairing || live.s.isScanningAdb || live.logged("Pairing 127.0.0.1"))

        // A code the box does not accept: the box's answer is shown, no key is authorized, nothing connects.
        model.updatePairingCode("000000")
        model.pairSelectedBox()
        live.until(30) { !it.isPairing && it.actionStatus.orEmpty().startsWith("Pairing не выполнен") }
        assertEquals("Pairing не выполнен: Pairing failed: wrong pairing code", live.s.actionStatus)
        // Passes whether the file is missing or blank.
        assertFalse(standIns.box.file("authorized_keys").exists() && standIns.box.file("authorized_keys").readText().isNotBlank())
        assertFalse(live.logged("ADB scan:"))
    }

    // Generation: a disconnect while an LG connect or an ADB pairing is on its way drops that attempt's result.
    @Test
    fun disconnectDropsTheResultOfAnAttemptInFlight() = withStandIns(tmp.root, ConnectionMode.LG_WEBOS) { standIns ->
        val live = Live()
        live.model.connectSelectedBox()
        live.model.disconnectBox()
        assertTrue(Screen.waitFor(20) { standIns.tv.knownClientKeys.isNotEmpty() })
        // The TV recorded the client key, so the attempt itself completed; only its result is
        // dropped, and 3 s with no connection shows that.
        assertFalse(Screen.waitFor(3) { live.s.connection.isConnected })

        live.model.setConnectionMode(ConnectionMode.ADB)
        live.model.updatePairingCode(standIns.box.pairingCode)
        live.model.pairSelectedBox()
        live.model.disconnectBox()
        live.until(30) { _ -> live.logged("Pairing остановлен") }
        // Pairing completed on the box, but the disconnect stopped the scan and connect that would
        // follow it.
        assertTrue(standIns.box.file("authorized_keys").readText().isNotBlank())
        assertFalse(live.logged("ADB scan:") || live.s.connection.isConnected)
    }

    // Stored values that don't parse: MiSound bands need 12 numbers (clamped to 0..100), an unknown mode reads as ADB.
    @Test
    fun storedValuesThatDoNotParseFallBackToDefaults() = withStandIns(tmp.root) {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tvbox_companion_state", 0)
        prefs.edit().putString("connection_mode", "BLUETOOTH").putString("mi_sound_bands", "120,-5,x,10,20,30,40,50,60,70,80,90,95,99").commit()
        val first = Live().s
        assertEquals(ConnectionMode.ADB, first.settings.connectionMode)
        // Non-numbers are dropped and the first 12 numbers kept: 13 remain after x, 120 clamps to
        // 100 and -5 to 0, and 99 falls off the end.
        assertEquals(listOf(100, 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 95), first.miSound.bands.map { it.value })
        prefs.edit().putString("mi_sound_bands", "10,20,x,40,50,60,70,80,90,95,99,1").commit()
        // Dropping x leaves 11 numbers, too few, so every band falls back to 50.
        assertEquals(List(12) { 50 }, Live().s.miSound.bands.map { it.value })
    }
}
