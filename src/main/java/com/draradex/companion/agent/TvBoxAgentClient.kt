package com.draradex.companion.agent

import com.draradex.companion.adb.AdbClient
import com.draradex.companion.adb.AdbCommandCatalog
import com.draradex.companion.domain.TvBoxEndpoint

/**
 * Keeps a background loop on the TV box that rewrites a bundle of AdbCommandCatalog's sections
 * every few seconds, and at once when a snapshot asks for one, so a snapshot shows the box as it is
 * after the call instead of as the loop last saw it.
 */
class TvBoxAgentClient(private val adbClient: AdbClient) {
    // adbTarget of the box the loop was started on; null until a start succeeds.
    private var startedTarget: String? = null

    var lastStatus: String = "Агент не запускался"
        private set

    /**
     * Starts the loop once per target; later calls only check that its pid is still alive.
     * Returns whether the loop runs.
     */
    suspend fun ensureStarted(target: TvBoxEndpoint): Boolean {
        if (startedTarget == target.adbTarget && isRunning()) {
            lastStatus = "Агент работает"
            return true
        }
        startedTarget = null
        // Stays as the status if the shell call throws.
        lastStatus = "Агент не запустился"
        val running = RUNNING_MARK in adbClient.shell(startCommand())
        if (running) {
            startedTarget = target.adbTarget
            lastStatus = "Агент запущен"
        }
        return running
    }

    /**
     * Reads the number of the last bundle the loop began, leaves a request that wakes the loop,
     * and waits (up to 4 s) until a bundle with a higher number, so one begun after this call, is
     * written, then reads it. Empty when none comes in time, e.g. when the loop no longer runs.
     */
    suspend fun snapshot(target: TvBoxEndpoint): String =
        adbClient.shell(
            """
            n=${'$'}(cat $BEGUN 2>/dev/null); n=${'$'}{n:-0}
            touch $REQUEST
            i=0; w=0
            while [ "${'$'}{w:-0}" -le "${'$'}n" ] && [ ${'$'}i -lt $ANSWER_WAIT_STEPS ]; do
              sleep 0.2; i=${'$'}((i + 1)); w=${'$'}(cat $WRITTEN 2>/dev/null)
            done
            [ "${'$'}{w:-0}" -gt "${'$'}n" ] && cat $BUNDLE 2>/dev/null
            true
            """.trimIndent(),
        )

    suspend fun stop(target: TvBoxEndpoint) {
        startedTarget = null
        adbClient.shell(
            "pid=\$(cat $PID_FILE 2>/dev/null); [ -n \"\$pid\" ] && kill \"\$pid\" 2>/dev/null; " +
                "rm -f $SCRIPT $PID_FILE $BUNDLE $BUNDLE.*",
        )
        lastStatus = "Агент остановлен"
    }

    private suspend fun isRunning(): Boolean =
        RUNNING_MARK in adbClient.shell("kill -0 \$(cat $PID_FILE 2>/dev/null) 2>/dev/null && echo $RUNNING_MARK; true")

    /**
     * Stops a loop left from an earlier start, writes the loop script (the heredoc delimiter is
     * quoted, so nothing in it is expanded while writing), starts it detached and saves its pid.
     * The loop numbers its bundles: it takes up a pending request, saves the number of the bundle
     * it begins, writes the bundle to its own temporary file and moves it over the bundle, so a
     * reader never sees half a bundle, then saves that number as written. Between bundles it waits
     * for a request, no longer than its interval. The command then waits up to 3 s for the first
     * bundle and prints the mark when the loop is alive.
     */
    private fun startCommand(): String =
        """
        old=${'$'}(cat $PID_FILE 2>/dev/null)
        [ -n "${'$'}old" ] && kill "${'$'}old" 2>/dev/null
        cat > $SCRIPT <<'TVBOX_AGENT_SCRIPT'
        tmp=$BUNDLE.${'$'}${'$'}
        n=0
        while :; do
          rm -f $REQUEST
          n=${'$'}((n + 1))
          echo ${'$'}n > $BEGUN.tmp && mv -f $BEGUN.tmp $BEGUN
          { ${AdbCommandCatalog.SNAPSHOT_BUNDLE}; } > "${'$'}tmp" 2>&1
          mv -f "${'$'}tmp" $BUNDLE
          echo ${'$'}n > $WRITTEN
          i=0
          while [ ! -e $REQUEST ] && [ ${'$'}i -lt ${INTERVAL_SECONDS * 5} ]; do sleep 0.2; i=${'$'}((i + 1)); done
        done
        TVBOX_AGENT_SCRIPT
        rm -f $BUNDLE $BUNDLE.*
        nohup sh $SCRIPT >/dev/null 2>&1 &
        echo ${'$'}! > $PID_FILE
        i=0
        while [ ! -s $BUNDLE ] && [ ${'$'}i -lt 15 ]; do sleep 0.2; i=${'$'}((i + 1)); done
        kill -0 "${'$'}(cat $PID_FILE)" 2>/dev/null && echo $RUNNING_MARK
        """.trimIndent()

    private companion object {
        const val SCRIPT = "/data/local/tmp/tvbox-agent.sh"
        const val BUNDLE = "/data/local/tmp/tvbox-agent.bundle"
        const val PID_FILE = "/data/local/tmp/tvbox-agent.pid"
        // Beside the bundle, so stop's and startCommand's rm of $BUNDLE.* removes them too.
        const val REQUEST = "$BUNDLE.request"
        const val BEGUN = "$BUNDLE.begun"
        const val WRITTEN = "$BUNDLE.written"
        const val ANSWER_WAIT_STEPS = 20
        const val INTERVAL_SECONDS = 3
        const val RUNNING_MARK = "TVBOX_AGENT_RUNNING"
    }
}
