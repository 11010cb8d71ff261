/*
 * Feeds MonitoringRepository's parsers with text placed in a TvBoxStandIn's state folder and
 * checks the parsed values. withBox pairs and connects a LibAdbClient outside the repository, then
 * hands it to a fresh MonitoringRepository; put writes a state file and script an executable shell
 * script under bin. Each test writes files, collects, then rewrites some files and collects again
 * to reach the fallback branches. connectAgentAndFallbacks instead lets the repository connect,
 * which starts its agent, and then swaps the agent's files to steer which source answers.
 */
package com.draradex.companion

import com.draradex.companion.adb.LibAdbClient
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.domain.CodecInfo
import com.draradex.companion.domain.ForegroundApp
import com.draradex.companion.domain.MediaPlayback
import com.draradex.companion.domain.TvBoxEndpoint
import java.io.File
import kotlinx.coroutines.runBlocking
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

/** The snapshot parsers of MonitoringRepository, fed through the TV box stand-in's state folder. */
@RunWith(RobolectricTestRunner::class)
class SnapshotParsingTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * trimIndent strips the raw strings' shared indentation, missing folders are created, and a
     * trailing newline is always added.
     */
    private fun TvBoxStandIn.put(path: String, text: String) =
        File(stateDir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent() + "\n")

    /**
     * The shebang is prepended so body holds only commands; the file is made executable after put
     * writes it.
     */
    private fun TvBoxStandIn.script(name: String, body: String) = put("bin/$name", "#!/bin/sh\n$body").also {
        File(stateDir, "bin/$name").setExecutable(true)
    }

    private fun target(box: TvBoxStandIn) = TvBoxEndpoint("t", "t", "127.0.0.1", box.adbPort)

    /** Pairs a client with the box and connects it without the repository, so no agent runs: the one-shot bundle is read. */
    private fun withBox(body: suspend (TvBoxStandIn, MonitoringRepository) -> Unit) =
        TvBoxStandIn(tmp.newFolder("box")).start().use { box ->
            runBlocking {
                val client = LibAdbClient(RuntimeEnvironment.getApplication())
                // Pairing authorizes the client's key; without it the connect is refused, as the
                // first check in connectAgentAndFallbacks shows.
                assertTrue(client.pair(target(box), box.pairingPort, box.pairingCode))
                assertTrue(client.connect(target(box)))
                body(box, MonitoringRepository(client))
            }
        }

    @Test
    fun temperatures() = withBox { box, repo ->
        box.put("dumpsys/thermalservice.txt", """
            Current temperatures from HAL:
            Temperature{mValue=55.0, mType=0, mName=cpu-thermal, mStatus=0}
            Temperature{mValue=61.5, mType=0, mName=soc_thermal, mStatus=0}
            Temperature{mValue=200.0, mType=0, mName=cpu-bogus, mStatus=0}
        """)
        box.put("sys/class/thermal/thermal_zone0/temp", "52000") // cpu-thermal, millidegrees, cooler than HAL's
        box.put("sys/class/thermal/thermal_zone1/type", "mali")
        box.put("sys/class/thermal/thermal_zone3/type", "ap_zero")
        box.put("sys/class/thermal/thermal_zone3/temp", "0")
        box.put("sys/class/thermal/thermal_zone4/type", "battery") // the last zone has no temp to read
        val t = repo.collectTemperatures(null, null, null)
        // cpu-bogus at 200 and ap_zero at 0 are left out, as is the battery zone with no temp;
        // HAL's 55 beats zone0's 52 for cpu-thermal; mali's 48 and ddr-thermal's 45 come from
        // files the box already holds.
        assertEquals(mapOf("cpu-thermal" to 55f, "soc_thermal" to 61.5f, "mali" to 48f, "ddr-thermal" to 45f),
            t.all.associate { it.name to it.celsius })
        // With no sensor chosen, CPU takes the hotter of the CPU-like sensors: soc_thermal at 61.5
        // over cpu-thermal at 55.
        assertEquals(listOf("soc_thermal", 61.5f), listOf(t.cpu.selectedSensorName, t.cpu.currentCelsius))
        assertEquals(listOf("mali", 48f), listOf(t.gpu.selectedSensorName, t.gpu.currentCelsius))
        assertEquals(45f, t.memory.currentCelsius)
        // A chosen name that exists wins; a name no longer present, as "gone", falls back to the
        // automatic pick.
        assertEquals(55f, repo.collectTemperatures("cpu-thermal", null, null).cpu.currentCelsius)
        assertEquals(61.5f, repo.collectTemperatures("gone", null, null).cpu.currentCelsius)
        // No CPU-named sensor: CPU takes the generic thermal zones; GPU and memory stay empty.
        box.put("dumpsys/thermalservice.txt", "")
        listOf(1, 2, 3).forEach { File(box.stateDir, "sys/class/thermal/thermal_zone$it").deleteRecursively() }
        box.put("sys/class/thermal/thermal_zone0/type", "board_thermal")
        // Only zone0, renamed board_thermal, and the templess zone4 remain; its 52000 millidegrees
        // read as 52 through the full snapshot path.
        val fallback = repo.collectSnapshot(null, null, null).temperatures
        assertEquals(listOf("board_thermal", 52f), listOf(fallback.cpu.selectedSensorName, fallback.cpu.currentCelsius))
        assertEquals(null, fallback.gpu.currentCelsius)
        assertEquals(null, fallback.memory.currentCelsius)
        assertTrue(repo.lastCollectionErrors.isEmpty())
    }

    @Test
    fun resourcesAppsAndMedia() = withBox { box, repo ->
        box.put("proc/meminfo", "MemTotal: 2048000 kB\nMemFree: 100000 kB\nMemAvailable: 512000 kB")
        box.script("df", "echo 'Filesystem 1K-blocks Used Available Use% Mounted on'\necho '/dev/block/dm-5 4096000 1024000 3072000 25% /data'")
        box.put("top.txt", """
            Tasks: 5 total
            400%cpu  38%user   0%nice  12%sys 350%idle
              PID USER         %CPU  RES NAME
              601 system       85.0% 138M system_server
             2210 u0_a95       12.0% 1.2G com.netflix.ninja
             1534 u0_a113       5.0%  64M org.jellyfin.androidtv
             3001 u0_a120       0.0%   0K com.example.my_app <defunct>
             4242 root          R   9%  10M kworker
        """)
        box.put("dumpsys/activity.txt", "  topResumedActivity=ActivityRecord{3 u0 com.netflix.ninja/.ui.Player\$Full t1}")
        box.put("dumpsys/media_session.txt", """
            Sessions Stack - have 2 sessions:
              Session 1:
                package=com.google.android.tvlauncher
                state=null
              Session 2:
                package=org.jellyfin.androidtv
                state=PlaybackState {state=3, position=381220, buffered position=0, speed=1.0}
                metadata: size=3, description=Demo Movie, Jellyfin, null
        """)
        val s = repo.collectSnapshot(null, null, null)
        // Used is total minus MemAvailable, not MemFree: 2048000 kB is 2000 MB, 512000 kB is 500
        // MB, leaving 1500.
        assertEquals(listOf(1500L, 500L, 2000L), s.memory.run { listOf(usedMb, freeMb, totalMb) })
        // The /data row is in 1K blocks: 1024000, 3072000 and 4096000 over 1024 give 1000, 3000
        // and 4000 MB.
        assertEquals(listOf(1000L, 3000L, 4000L), s.storage.run { listOf(usedMb, freeMb, totalMb) })
        // Rows keep top's order after its header and summary lines. system_server at 85% and
        // Netflix at 1.2G, 1228 MB, are flagged, a <defunct> row reads as hung, and kworker's
        // extra R column still yields 9% and 10M.
        assertEquals(
            listOf(
                listOf("601", "85.0%", "138M", "Android System", "ПЕРЕПОТРЕБЛЯЕТ", "CPU 85.0%"),
                listOf("2210", "12.0%", "1.2G", "Netflix", "ПЕРЕПОТРЕБЛЯЕТ", "RAM 1228 MB"),
                listOf("1534", "5.0%", "64M", "Jellyfin", "ЗДОРОВ", "нагрузка в норме"),
                listOf("3001", "0.0%", "0K", "example my app <defunct>", "ЗАВИС", "процесс выглядит зависшим"),
                listOf("4242", "9%", "10M", "kworker", "ЗДОРОВ", "нагрузка в норме"),
            ),
            s.runningApps.map { listOf(it.pid, it.cpu, it.memory, it.displayName, it.healthStatus, it.healthReason) },
        )
        assertEquals(ForegroundApp("com.netflix.ninja", ".ui.Player\$Full"), s.foregroundApp)
        // The Jellyfin session is chosen: its PlaybackState is 3, playing, while the launcher's
        // state is null.
        assertEquals("org.jellyfin.androidtv", s.mediaPlayback.appName)
        assertTrue(s.mediaPlayback.isActive)
        assertTrue("Demo Movie" in s.mediaPlayback.description)
        assertEquals(listOf("package:com.netflix.ninja", "package:org.jellyfin.androidtv", "package:com.google.android.tvlauncher"), s.userPackages)
        // Odd answers: available above total, a df row wrapped after a long name, nothing resumed, no session.
        box.put("proc/meminfo", "MemTotal: 1024000 kB\nMemAvailable: 2048000 kB")
        box.script("df", "echo 'Filesystem 1K-blocks Used Available Use% Mounted on'\necho '/dev/block/by-name/userdata-long'\necho ' 4096000 1024000 3072000 25% /data'")
        box.put("dumpsys/activity.txt", "  mLastPausedActivity: ActivityRecord{1 u0 com.google.android.tvlauncher/.MainActivity t2}")
        box.put("dumpsys/media_session.txt", "Sessions Stack - have 0 sessions:")
        val odd = repo.collectSnapshot(null, null, null)
        // Available above total: free shows 2000 MB but used is floored at 0 instead of going
        // negative.
        assertEquals(listOf(0L, 2000L, 1000L), odd.memory.run { listOf(usedMb, freeMb, totalMb) })
        // A row wrapped onto a second line is not joined, so storage stays at 0.
        assertEquals(0L, odd.storage.totalMb)
        // Only a resumed activity counts; mLastPausedActivity alone gives the empty app.
        assertEquals(ForegroundApp.empty(), odd.foregroundApp)
        assertEquals(MediaPlayback.empty(), odd.mediaPlayback)
        assertFalse(odd.mediaPlayback.isActive)
    }

    @Test
    fun systemInfo() = withBox { box, repo ->
        box.put("dumpsys/media.codec.txt", """
            Media type 'video/avc':
              Decoder "OMX.amlogic.avc.decoder.awesome2" supports
              Decoder "c2.android.avc.decoder" supports
            Media type 'video/avc-secure':
              Decoder "OMX.amlogic.avc.decoder.awesome2" supports
            Media type 'audio/mpeg':
              Decoder "OMX.google.mp3.decoder" supports
              Decoder "c2.vendor.vp9.decoder.sw" supports
        """)
        val s = repo.collectSnapshot(null, null, null).systemInfo
        // Each codec is listed once, though avc-secure names the amlogic one again; only that
        // OMX.amlogic decoder is marked hardware.
        assertEquals(
            listOf(
                CodecInfo("OMX.amlogic.avc.decoder.awesome2", true), CodecInfo("c2.android.avc.decoder", false),
                CodecInfo("OMX.google.mp3.decoder", false), CodecInfo("c2.vendor.vp9.decoder.sw", false),
            ),
            s.codecs,
        )
        assertEquals(
            listOf(
                "Widevine DRM: версия 16.0.0, уровень L1",
                "Netflix ESN: есть ESN-интерфейс, чтение защищено системным разрешением",
                "Netflix: версия приложения 8.1.0 build 4 50030",
            ),
            s.certificates,
        )
        assertEquals("Разрешение/режим: 3840 x 2160\nЧастота: 60.0Hz\nHDR: поддержка HDR упоминается системой\nЦветовой режим: 0", s.displayMode)
        assertEquals("Выходы: HDMI, Динамик\nФорматы: Dolby/AC3, E-AC3, PCM", s.audioOutput)
        // Replaced dumps: Widevine giving only securityLevel, Netflix's versionName without a
        // build, a 1080p mode with Dolby Vision, and a Bluetooth-only output with no formats.
        box.put("dumpsys/media.drm.txt", "Widevine CDM: vendor=Google\nsecurityLevel=L3")
        box.put("dumpsys/package_com.netflix.ninja.txt", "Package [com.netflix.ninja]:\n    versionName=9.0.1")
        box.put("dumpsys/display.txt", "  mActiveMode=1 (1920 x 1080, 50.0Hz)\n  HdrCapabilities{mSupportedHdrTypes=[DOLBY_VISION]}")
        box.put("dumpsys/audio.txt", "  Output devices: bluetooth_a2dp(0x80)")
        val other = repo.collectSnapshot(null, null, null).systemInfo
        assertEquals(
            listOf(
                "Widevine DRM: уровень L3, версия не раскрыта системой",
                "Netflix ESN: Netflix установлен, ESN не раскрыт",
                "Netflix: версия приложения 9.0.1",
            ),
            other.certificates,
        )
        assertEquals("Разрешение/режим: 1920 x 1080\nЧастота: 50.0Hz\nHDR: Dolby Vision упоминается системой", other.displayMode)
        assertEquals("Выходы: Bluetooth\nФорматы: не определены", other.audioOutput)
        // A box with no DRM: no drm properties, an empty DRM dump.
        box.put("props", File(box.stateDir, "props").readLines().filterNot { "drm" in it || "widevine" in it }.joinToString("\n"))
        box.put("dumpsys/media.drm.txt", "")
        val noDrm = repo.collectSnapshot(null, null, null).systemInfo.certificates
        assertEquals("Widevine DRM: NONE", noDrm.first())
        // A slower box: codecs and DRM each answer within their own timeouts, the bundle takes over five seconds.
        File(box.stateDir, "bin/dumpsys").renameTo(File(box.stateDir, "bin/dumpsys-fast"))
        box.script("dumpsys", "case \"\$1\" in media.codec) sleep 3.5 ;; media.drm) sleep 2.5 ;; esac\nexec \"\$0-fast\" \"\$@\"")
        assertEquals(noDrm, repo.collectSnapshot(null, null, null).systemInfo.certificates)
    }

    @Test
    fun connectAgentAndFallbacks() {
        TvBoxStandIn(tmp.newFolder("box")).start().use { box ->
            runBlocking {
                val repo = MonitoringRepository(LibAdbClient(RuntimeEnvironment.getApplication()))
                // A key the box has not authorized: LibAdbClient retries and keeps its own wording.
                val refused = repo.detectConnection(target(box))
                assertFalse(refused.isConnected)
                assertTrue(refused.status, refused.status.startsWith("ADB не подключен: ADB порт открыт, ждём подтверждение RSA"))
                assertTrue(refused.status, "Порты: ${box.adbPort}. Попытка 4/4" in refused.status)

                // After pairing through the repository, detectConnection also starts the agent,
                // whose bundle in data/local/tmp already holds the audio section.
                assertTrue(repo.pairDevice(target(box), box.pairingPort, box.pairingCode))
                val connected = repo.detectConnection(target(box))
                assertTrue(connected.status, connected.isConnected && connected.status.endsWith("Агент запущен"))
                val tmpDir = File(box.stateDir, "data/local/tmp")
                assertTrue(File(tmpDir, "tvbox-agent.bundle").readText().contains("__TVBOX_SECTION_audio__"))

                // The agent's bundle wins; sections it lacks are asked one by one.
                ProcessHandle.of(File(tmpDir, "tvbox-agent.pid").readText().trim().toLong()).ifPresent { it.destroy(); it.onExit().get() }
                val stand = ProcessBuilder("sleep", "120").start()
                try {
                    File(tmpDir, "tvbox-agent.pid").writeText("${stand.pid()}\n")
                    // The hand-written bundle holds only the model section; the manufacturer and
                    // the five apps come from commands asked one by one.
                    File(tmpDir, "tvbox-agent.bundle").writeText("__TVBOX_SECTION_model__\nAGENT-MODEL\n")
                    // Its bundle answers the next request: one written after any the real loop began.
                    File(tmpDir, "tvbox-agent.bundle.begun").delete()
                    File(tmpDir, "tvbox-agent.bundle.written").writeText("1\n")
                    val fromAgent = repo.collectSnapshot(null, null, null)
                    assertEquals("Агент работает", repo.lastAgentStatus)
                    assertEquals(listOf("AGENT-MODEL", "Xiaomi"), fromAgent.identity.run { listOf(model, manufacturer) })
                    assertEquals(5, fromAgent.runningApps.size)
                    assertTrue(repo.lastCollectionErrors.toString(), repo.lastCollectionErrors.isEmpty())

                    // No agent bundle: the one-shot bundle; a command that fails alone is recorded.
                    File(tmpDir, "tvbox-agent.bundle").delete()
                    // A top script exiting 1 fails only the apps section: the model still parses,
                    // and the single error line names top with exit code 1.
                    box.script("top", "exit 1")
                    val fromBundle = repo.collectSnapshot(null, null, null)
                    assertEquals("MIBOX4", fromBundle.identity.model)
                    assertTrue(fromBundle.runningApps.isEmpty())
                    assertEquals(1, repo.lastCollectionErrors.size)
                    assertTrue(repo.lastCollectionErrors[0], repo.lastCollectionErrors[0].startsWith("top: ADB command failed (1)"))
                } finally {
                    // The sleep process is killed whatever the asserts do, or it would outlive the
                    // test by up to 120 s.
                    stand.destroy()
                }
                // The loop has died: the next snapshot starts it again.
                stand.waitFor()
                repo.collectSnapshot(null, null, null)
                assertEquals("Агент запущен", repo.lastAgentStatus)
            }
        }
    }
}
