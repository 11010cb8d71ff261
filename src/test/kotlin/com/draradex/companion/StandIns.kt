package com.draradex.companion

import android.content.Context
import com.draradex.companion.domain.ConnectionMode
import java.io.Closeable
import java.io.File
import org.robolectric.RuntimeEnvironment
import standin.TvBoxStandIn
import standin.UpdateServerStandIn
import standin.WebOsTvStandIn

/**
 * The TV box, the LG TV and the update/diagnostics server stand-ins on 127.0.0.1, and the app's saved
 * settings pointed at them. Call [pointApp] before any activity or view model exists.
 */
class StandIns(dir: File) : Closeable {
    val box = TvBoxStandIn(File(dir, "tvbox")).start()
    val tv = WebOsTvStandIn().start()
    val server = UpdateServerStandIn(File(dir, "server")).start()

    fun pointApp(mode: ConnectionMode = ConnectionMode.ADB, connectOnStart: Boolean = false) {
        RuntimeEnvironment.getApplication().getSharedPreferences("tvbox_companion_state", Context.MODE_PRIVATE).edit()
            .putString("selected_box_id", "manual-tvbox")
            .putString("manual_address", "127.0.0.1")
            .putString("manual_port", box.adbPort.toString())
            .putString("pairing_port", box.pairingPort.toString())
            .putBoolean("connect_on_start", connectOnStart)
            .putString("connection_mode", mode.name)
            .commit()
    }

    override fun close() {
        box.close()
        tv.close()
        server.close()
    }
}
