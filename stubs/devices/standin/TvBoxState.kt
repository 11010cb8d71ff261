// Stand-in for the TV box's system (part of TvBoxStandIn): the default state folder of a Xiaomi Mi Box
// and the small sh scripts that stand in for its tools, answering from that folder. A run or test may
// edit the files; each script finds the folder from its own path (<stateDir>/bin/<tool>).
package standin

import java.io.File

object TvBoxState {
    private const val STATE = "S=\${0%/bin/*}\n"

    /**
     * Each script works only on files under the state folder, unlike the real tools: input and cmd
     * only append to actions.log instead of injecting key events or running the package command
     * (trim-caches just prints Success), am kill-all does nothing but log, logcat prints the saved
     * file and exits at once instead of streaming until interrupted, and top ignores its options
     * and prints the same snapshot on every call.
     */
    private val scripts = mapOf(
        "getprop" to "if [ \$# -eq 0 ]; then sed 's/^\\([^=]*\\)=\\(.*\\)\$/[\\1]: [\\2]/' \"\$S/props\"\n" +
            "else awk -v k=\"\$1\" 'index(\$0, k \"=\") == 1 { print substr(\$0, length(k) + 2) }' \"\$S/props\"; fi\n",
        "dumpsys" to "case \"\$1\" in package) f=\"package_\$2\" ;; *) f=\"\$1\" ;; esac\n" +
            "cat \"\$S/dumpsys/\$f.txt\" 2>/dev/null; exit 0\n",
        "pm" to "[ \"\$1 \$2\" = \"list packages\" ] || exit 0\n" +
            "if [ \"\$3\" = \"-3\" ]; then cat \"\$S/packages.txt\"; else cat \"\$S/packages-system.txt\" \"\$S/packages.txt\"; fi\n",
        "top" to "cat \"\$S/top.txt\"\n",
        "am" to "echo \"am \$*\" >> \"\$S/actions.log\"\n" +
            "case \"\$1\" in\n" +
            "force-stop) awk -v p=\"\$2\" '\$NF != p && index(\$NF, p \":\") != 1' \"\$S/top.txt\" > \"\$S/top.tmp\" && mv \"\$S/top.tmp\" \"\$S/top.txt\" ;;\n" +
            "start) echo \"Starting: Intent { cmp=\$3 }\" ;;\n" +
            "kill-all) ;;\n" +
            "esac\n",
        "cmd" to "echo \"cmd \$*\" >> \"\$S/actions.log\"\n" +
            "[ \"\$1 \$2\" = \"package trim-caches\" ] && echo Success\nexit 0\n",
        "input" to "echo \"input \$*\" >> \"\$S/actions.log\"\n",
        "settings" to "f=\"\$S/settings.txt\"; touch \"\$f\"\n" +
            "case \"\$1\" in\n" +
            "get) v=\$(awk -v k=\"\$2 \$3=\" 'index(\$0, k) == 1 { print substr(\$0, length(k) + 1) }' \"\$f\"); echo \"\${v:-null}\" ;;\n" +
            "put) grep -v \"^\$2 \$3=\" \"\$f\" > \"\$f.tmp\"; echo \"\$2 \$3=\$4\" >> \"\$f.tmp\"; mv \"\$f.tmp\" \"\$f\"; echo \"settings \$*\" >> \"\$S/actions.log\" ;;\n" +
            "esac\n",
        "logcat" to "cat \"\$S/logcat.txt\" 2>/dev/null; exit 0\n",
        // app_process /system/bin AudioParamTool get <key>... | set <key> <value>
        "app_process" to "[ \"\$2\" = AudioParamTool ] || exit 1\nshift 2\n" +
            "case \"\$1\" in\n" +
            "get) shift; for k; do echo \"\$k -> \$(cat \"\$S/misound/\$k\" 2>/dev/null)\"; done ;;\n" +
            "set) printf '%s\\n' \"\$3\" > \"\$S/misound/\$2\"; echo \"\$2 <- \$3\" ;;\n" +
            "esac\n",
    )

    /**
     * These values are fixed, unlike the live files of a running device: uptime, meminfo and the
     * thermal temperatures never change unless a run edits the files.
     */
    private val defaults = mapOf(
        "props" to listOf(
            "ro.product.manufacturer=Xiaomi",
            "ro.product.model=MIBOX4",
            "ro.product.brand=Xiaomi",
            "ro.product.name=oneday",
            "ro.product.device=oneday",
            "ro.build.version.release=11",
            "ro.build.version.sdk=30",
            "ro.product.cpu.abi=armeabi-v7a",
            "ro.com.widevine.cachesize=16777216",
            "drm.service.enabled=true",
        ).joinToString("\n", postfix = "\n"),
        "proc/meminfo" to "MemTotal:        1983484 kB\nMemFree:          212840 kB\nMemAvailable:     842200 kB\n" +
            "Buffers:           20412 kB\nCached:           690212 kB\n",
        "proc/uptime" to "18422.23 73418.51\n",
        "proc/cpuinfo" to "processor\t: 0\nmodel name\t: ARMv7 Processor rev 4 (v7l)\nHardware\t: Amlogic\n",
        "sys/class/thermal/thermal_zone0/type" to "cpu-thermal\n",
        "sys/class/thermal/thermal_zone0/temp" to "52000\n",
        "sys/class/thermal/thermal_zone1/type" to "gpu-thermal\n",
        "sys/class/thermal/thermal_zone1/temp" to "48000\n",
        "sys/class/thermal/thermal_zone2/type" to "ddr-thermal\n",
        "sys/class/thermal/thermal_zone2/temp" to "45000\n",
        "data/local/tmp/.keep" to "",
        "dumpsys/thermalservice.txt" to "IsStatusOverride: false\nCurrent temperatures from HAL:\n" +
            "\tTemperature{mValue=52.0, mType=0, mName=cpu-thermal, mStatus=0}\n" +
            "\tTemperature{mValue=48.0, mType=1, mName=gpu-thermal, mStatus=0}\n" +
            "\tTemperature{mValue=45.0, mType=3, mName=ddr-thermal, mStatus=0}\n",
        // toybox top -b -n 1 -o PID,USER,CPU,RES,NAME; the parser wants the CPU column with its "%"
        "top.txt" to "Tasks: 212 total,   1 running, 211 sleeping,   0 stopped,   0 zombie\n" +
            "400%cpu  38%user   0%nice  12%sys 350%idle   0%iow   0%irq   0%sirq   0%host\n" +
            "  PID USER         %CPU  RES NAME\n" +
            "  601 system       18.0% 138M system_server\n" +
            " 2210 u0_a95       12.0% 212M com.netflix.ninja\n" +
            " 1221 u0_a87        9.0%  86M com.google.android.tvlauncher\n" +
            " 1534 u0_a113       5.0%  64M org.jellyfin.androidtv\n" +
            "  948 mediacodec    3.0%  42M android.hardware.media.c2@1.2-service\n",
        "dumpsys/media_session.txt" to "MEDIA SESSION SERVICE (dumpsys media_session)\n\n" +
            "Sessions Stack - have 1 sessions:\n" +
            "  Session 1:\n" +
            "    package=org.jellyfin.androidtv\n" +
            "    active=true\n" +
            "    state=PlaybackState {state=3, position=381220, buffered position=0, speed=1.0, actions=823}\n" +
            "    metadata: size=3, description=Demo Movie, Jellyfin, null\n",
        "dumpsys/activity.txt" to "ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)\n" +
            "  topResumedActivity=ActivityRecord{3998dec u0 org.jellyfin.androidtv/.ui.playback.PlaybackActivity t1}\n" +
            "  mLastPausedActivity: ActivityRecord{1a2b3c u0 com.google.android.tvlauncher/.MainActivity t2}\n",
        "dumpsys/media.codec.txt" to "Media Codec List:\n" +
            "  Media type 'video/avc':\n" +
            "    Decoder \"OMX.amlogic.avc.decoder.awesome2\" supports\n" +
            "    Decoder \"c2.android.avc.decoder\" supports\n" +
            "  Media type 'video/hevc':\n" +
            "    Decoder \"OMX.amlogic.hevc.decoder.awesome2\" supports\n" +
            "    Decoder \"c2.android.hevc.decoder\" supports\n" +
            "  Media type 'video/x-vnd.on2.vp9':\n" +
            "    Decoder \"OMX.amlogic.vp9.decoder.awesome2\" supports\n" +
            "  Media type 'audio/mp4a-latm':\n" +
            "    Decoder \"c2.android.aac.decoder\" supports\n",
        "dumpsys/display.txt" to "DISPLAY MANAGER (dumpsys display)\n" +
            "  mActiveMode=2 (3840 x 2160, 60.0Hz)\n" +
            "  DisplayDeviceInfo{\"HDMI Screen\": uniqueId=\"local:0\", 3840 x 2160, modeId 2, defaultModeId 1, " +
            "supportedModes [{id=1, width=1920, height=1080, fps=60.0}, {id=2, width=3840, height=2160, fps=60.0}], " +
            "colorMode 0, HdrCapabilities HdrCapabilities{mSupportedHdrTypes=[HDR10, HLG]}}\n",
        "dumpsys/audio.txt" to "Audio routes:\n" +
            "  Output devices: HDMI(0x400), speaker(0x2)\n" +
            "  Surround formats: AC3, EAC3 (encoding PCM_16BIT passthrough)\n",
        "dumpsys/media.drm.txt" to "Drm Plugins:\n" +
            "  Widevine CDM: vendor=Google, version=16.0.0, description=Widevine CDM\n" +
            "  securityLevel=L1\n",
        "dumpsys/package_com.netflix.ninja.txt" to "Packages:\n" +
            "  Package [com.netflix.ninja] (4f3a2b1):\n" +
            "    versionCode=50030 minSdk=21 targetSdk=30\n" +
            "    versionName=8.1.0 build 4 50030\n" +
            "    install permissions:\n" +
            "      com.netflix.ninja.permission.ESN: granted=true\n",
        "packages.txt" to "package:com.netflix.ninja\npackage:org.jellyfin.androidtv\npackage:com.google.android.tvlauncher\n",
        "packages-system.txt" to "package:android\npackage:com.android.tv.settings\npackage:com.xiaomi.mitv.settings\n",
        "misound/misound_enable" to "1\n",
        "misound/misound_geq_level" to "50,50,50,50,50,50,50,50,50,50,50,50\n",
        "actions.log" to "",
    )

    /** Writes the scripts every time and each default state file only when it is missing. */
    fun write(stateDir: File) {
        File(stateDir, "bin").mkdirs()
        scripts.forEach { (name, body) ->
            File(stateDir, "bin/$name").apply {
                writeText("#!/bin/sh\n$STATE$body")
                setExecutable(true)
            }
        }
        defaults.forEach { (path, text) ->
            val file = File(stateDir, path)
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.writeText(text)
            }
        }
    }

    fun props(stateDir: File): Map<String, String> = File(stateDir, "props").readLines()
        .filter { "=" in it }
        .associate { it.substringBefore("=") to it.substringAfter("=") }
}
