/*
 * Holds the shell command strings sent to a box over ADB, one constant per probe or action, plus
 * SNAPSHOT_BUNDLE, which chains most probes into one script. In that script each probe is preceded
 * by an echo of a __TVBOX_SECTION_<label>__ marker, so the combined output can be split back into
 * sections by label.
 */
package com.draradex.companion.adb

object AdbCommandCatalog {
    const val MODEL = "getprop ro.product.model"
    const val MANUFACTURER = "getprop ro.product.manufacturer"
    const val ANDROID_VERSION = "getprop ro.build.version.release"
    const val SDK = "getprop ro.build.version.sdk"
    const val ABI = "getprop ro.product.cpu.abi"
    const val CPU_INFO = "cat /proc/cpuinfo"
    const val UPTIME = "cat /proc/uptime"
    const val MEMORY = "cat /proc/meminfo"
    const val STORAGE = "df -k /data"
    const val THERMAL = "dumpsys thermalservice"
    /**
     * Prints one name=temp line per thermal zone, taking the name from the zone's type file or
     * falling back to the directory name; the -d test skips the unexpanded pattern when no zone
     * exists, and a zone without a readable temp prints nothing.
     */
    const val THERMAL_SYSFS = "for z in /sys/class/thermal/thermal_zone*; do [ -d \"\$z\" ] || continue; " +
        "n=\$(cat \"\$z/type\" 2>/dev/null || basename \"\$z\"); t=\$(cat \"\$z/temp\" 2>/dev/null); " +
        "[ -n \"\$t\" ] && echo \"\$n=\$t\"; done"
    const val TOP = "top -b -n 1 -o PID,USER,CPU,RES,NAME -m 12"
    const val PACKAGES = "pm list packages -3"
    const val FOREGROUND_APP = "timeout 3 dumpsys activity activities | grep -E 'topResumedActivity|mResumedActivity|ResumedActivity' | head -5"
    const val MEDIA_SESSION = "timeout 3 dumpsys media_session"
    const val CODECS = "timeout 4 dumpsys media.codec"
    const val DISPLAY_MODE = "timeout 3 dumpsys display | grep -Ei 'mActiveMode|DisplayDeviceInfo|supportedModes|HdrCapabilities|colorMode' | head -80"
    const val AUDIO_OUTPUT = "timeout 3 dumpsys audio | grep -Ei 'device|output|sink|hdmi|bluetooth|speaker|format|encoding' | head -80"
    /**
     * Three greps are separated by the __DRM__ and __NETFLIX__ markers; each sits in parentheses
     * with || true, so a part with no matching lines ends with success instead of grep's failure
     * status.
     */
    const val CERTIFICATES =
        "(getprop | grep -Ei 'widevine|drm|netflix|esn' || true); " +
        "echo __DRM__; (timeout 3 dumpsys media.drm 2>/dev/null | grep -Ei 'widevine|version|security|vendor|description|level|netflix|esn' || true); " +
        "echo __NETFLIX__; (dumpsys package com.netflix.ninja 2>/dev/null | grep -Ei 'versionName|versionCode|intent.action.ESN|permission.ESN|granted=true' || true)"
    const val CLEAR_APP_CACHE = "cmd package trim-caches 999G"
    const val CLEAR_MEMORY = "am kill-all"

    fun forceStop(packageName: String): String = "am force-stop $packageName"

    /**
     * For example the model entry becomes echo __TVBOX_SECTION_model__; getprop ro.product.model
     * 2>&1. Entries are joined with ; so a failing command does not stop the ones after it, and
     * 2>&1 puts error text inside that command's own section.
     */
    private val SNAPSHOT_SECTIONS = listOf(
        "model" to MODEL,
        "manufacturer" to MANUFACTURER,
        "android" to ANDROID_VERSION,
        "sdk" to SDK,
        "abi" to ABI,
        "uptime" to UPTIME,
        "memory" to MEMORY,
        "storage" to STORAGE,
        "thermal" to THERMAL,
        "thermalsysfs" to THERMAL_SYSFS,
        "top" to TOP,
        "packages" to PACKAGES,
        "foreground" to FOREGROUND_APP,
        "media" to MEDIA_SESSION,
        "codecs" to CODECS,
        "certs" to CERTIFICATES,
        "display" to DISPLAY_MODE,
        "audio" to AUDIO_OUTPUT
    ).joinToString("; ") { (label, command) ->
        "echo __TVBOX_SECTION_${label}__; $command 2>&1"
    }

    /**
     * Single quotes inside the sections become '\'' so the whole script fits inside sh -c '...'.
     * The timeout bounds the entire bundle, and the trailing true keeps a timeout from failing it.
     * It stays above the sections' own timeouts together (19 s), so a slow box still gets every section.
     */
    val SNAPSHOT_BUNDLE =
        "(timeout 25 sh -c '${SNAPSHOT_SECTIONS.replace("'", "'\\''")}') || true"
}
