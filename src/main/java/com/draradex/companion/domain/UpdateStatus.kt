/*
 * Immutable snapshot of the update flow, from the checking and downloading flags to the offered
 * update and any install or error text.
 */
package com.draradex.companion.domain

data class UpdateStatus(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val currentVersionCode: Int = 0,
    val currentVersionName: String = "",
    val updateInfo: UpdateInfo? = null,
    val installStatus: String? = null,
    val error: String? = null
) {
    /**
     * This is strictly newer only: with installed 12, an offered 13 gives true and an offered 12
     * gives false.
     */
    val hasUpdate: Boolean get() = updateInfo != null && updateInfo.versionCode > currentVersionCode

    companion object {
        fun idle(currentVersionCode: Int, currentVersionName: String): UpdateStatus =
            UpdateStatus(currentVersionCode = currentVersionCode, currentVersionName = currentVersionName)
    }
}
