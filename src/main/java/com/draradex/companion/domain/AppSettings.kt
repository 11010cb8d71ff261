/*
 * Holds the app settings: the saved TV boxes, which one is selected, a manually typed address and
 * port, the pairing fields, the connection mode and the chosen sensors. The selectedBox property
 * turns the selection into an endpoint. It either builds one from the manual fields or looks it up
 * among the saved boxes.
 */
package com.draradex.companion.domain

data class AppSettings(
    val savedBoxes: List<TvBoxEndpoint>,
    val selectedBoxId: String?,
    val manualAddress: String,
    val manualPort: String,
    val pairingPort: String,
    val pairingCode: String,
    val connectOnStart: Boolean,
    val connectionMode: ConnectionMode,
    val selectedCpuSensor: String?,
    val selectedGpuSensor: String?,
    val selectedMemorySensor: String?
) {
    val selectedBox: TvBoxEndpoint?
        get() = if (selectedBoxId == MANUAL_BOX_ID) {
            TvBoxEndpoint(
                id = MANUAL_BOX_ID,
                title = "Введенный ТВ бокс",
                address = manualAddress.trim(),
                port = manualPort.trim().toIntOrNull() ?: 5555
            )
        } else {
            // This yields null when no saved box has the selected id, which includes a null
            // selectedBoxId.
            savedBoxes.firstOrNull { it.id == selectedBoxId }
        }

    companion object {
        const val MANUAL_BOX_ID = "manual-tvbox"

        fun defaults(): AppSettings {
            // The defaults select the manual entry and prefill it from the first saved box. With
            // no saved boxes, the address is empty and the port is "5555".
            val saved = TvBoxEndpoint.savedBoxes()
            return AppSettings(
                savedBoxes = saved,
                selectedBoxId = MANUAL_BOX_ID,
                manualAddress = saved.firstOrNull()?.address.orEmpty(),
                manualPort = saved.firstOrNull()?.port?.toString() ?: "5555",
                pairingPort = "",
                pairingCode = "",
                connectOnStart = true,
                connectionMode = ConnectionMode.ADB,
                selectedCpuSensor = null,
                selectedGpuSensor = null,
                selectedMemorySensor = null
            )
        }
    }
}
