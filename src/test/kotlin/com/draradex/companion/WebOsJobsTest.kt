package com.draradex.companion

import com.draradex.companion.domain.ConnectionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.WebOsTvStandIn

/** Job 13 (LG webOS) through MonitoringViewModel and WebOsRepository against WebOsTvStandIn. */
@RunWith(RobolectricTestRunner::class)
class WebOsJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun withTv(body: (StandIns, () -> MonitoringViewModel) -> Unit) = StandIns(tmp.root).use { s ->
        s.pointApp(ConnectionMode.LG_WEBOS)
        val scope = CoroutineScope(Dispatchers.Main)
        try {
            body(s) { MonitoringViewModel(RuntimeEnvironment.getApplication()).also { m -> scope.launch { m.state.collect {} } } }
        } finally {
            scope.cancel()
        }
    }

    private fun MonitoringViewModel.connect() = apply {
        connectSelectedBox()
        // The non-empty runningApps check makes sure the snapshot has loaded, not just that the
        // socket is up.
        assertTrue(Screen.waitFor(20) { state.value.connection.isConnected && !state.value.isConnecting && state.value.snapshot.runningApps.isNotEmpty() })
    }

    /** Runs [call], then waits until [done] holds and the action has finished without error. */
    private fun MonitoringViewModel.act(call: MonitoringViewModel.() -> Unit, done: () -> Boolean) {
        call()
        // A null actionStatus stands for success; an error status makes the wait time out and the
        // assertion fail.
        assertTrue(Screen.waitFor(15) { done() && state.value.actionStatus == null })
    }

    @Test
    fun connectSnapshotRemoteVolumeMuteLaunch() = withTv { s, newModel ->
        val tv = s.tv
        tv.apps.add(WebOsTvStandIn.TvApp("com.test.player", "Test Player"))
        newModel().connect()
        // The first connection pairs, leaving exactly one client key on the TV.
        assertEquals(1, tv.knownClientKeys.size)
        // A second start pairs no more: the key stored for 127.0.0.1 is sent and accepted.
        val model = newModel().connect()
        assertEquals(1, tv.knownClientKeys.size)
        val snap = model.state.value.snapshot
        assertEquals("OLED55C1 (stand-in)", snap.identity.model)
        assertEquals(tv.foregroundAppId, snap.foregroundApp.packageName)
        assertEquals(tv.apps.map { it.id }.toSet(), snap.runningApps.map { it.name }.toSet())

        // The pointer line counts add up: a button sends 2 lines (type, name), a move 3 more
        // (type, dx, dy) making 5, and a click 1 making 6.
        model.act({ sendWebOsButton("home") }) { tv.pointerLines.size == 2 }
        model.act({ moveWebOsPointer(5, -3) }) { tv.pointerLines.size == 5 }
        model.act({ clickWebOsPointer() }) { tv.pointerLines.size == 6 }
        assertEquals(listOf("type:button", "name:HOME", "type:move", "dx:5", "dy:-3", "type:click"), tv.pointerLines)

        // The new volume also has to show up in the snapshot's audioOutput text.
        model.act({ setWebOsVolume(30) }) { tv.volume == 30 }
        assertTrue(model.state.value.snapshot.systemInfo.audioOutput.contains("Громкость: 30"))
        model.act({ changeWebOsVolume(1) }) { tv.volume == 31 }
        model.act({ changeWebOsVolume(-1) }) { tv.volume == 30 }
        model.act({ setWebOsMute(true) }) { tv.muted }
        model.act({ launchWebOsApp("com.test.player") }) { tv.launched == listOf("com.test.player") }
        assertEquals("com.test.player", model.state.value.snapshot.foregroundApp.packageName)
        assertEquals("Test Player", model.state.value.snapshot.foregroundApp.activity)
    }

    @Test
    fun refusalsAndAudioChecks() = withTv { s, newModel ->
        val model = newModel()
        model.setWebOsVolume(50)
        // The refusal needs no TV round trip, so settling is enough before the status is read.
        Screen.settle()
        assertEquals("LG webOS не подключен", model.state.value.actionStatus)

        model.connect()
        s.tv.ignoreAudioChanges = true
        listOf(
            { model.setWebOsVolume(40) } to "LG громкость не изменилась: просили 40, ТВ показывает 12",
            { model.changeWebOsVolume(1) } to "LG volumeUp не изменил громкость: было 12, стало 12",
            { model.changeWebOsVolume(-1) } to "LG volumeDown не изменил громкость: было 12, стало 12",
            { model.setWebOsMute(true) } to "LG mute не изменился: просили true, ТВ показывает false",
        ).forEach { (call, message) ->
            call()
            // Each message is reported with the "Ошибка LG webOS: " prefix; it also labels the
            // assertion so a failure shows which call broke.
            assertTrue(message, Screen.waitFor(15) { model.state.value.actionStatus == "Ошибка LG webOS: $message" })
        }

        // Switching to ADB mode leaves no LG session to act on.
        s.tv.ignoreAudioChanges = false
        model.setConnectionMode(ConnectionMode.ADB)
        model.sendWebOsButton("home")
        model.setWebOsVolume(50)
        Screen.settle()
        assertEquals("LG webOS не подключен", model.state.value.actionStatus)
        // Volume still 12 and no pointer lines prove that neither call reached the TV after the
        // mode switch.
        assertEquals(12, s.tv.volume)
        assertTrue(s.tv.pointerLines.isEmpty())
    }
}
