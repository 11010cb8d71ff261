package com.draradex.companion

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.data.UpdateRepository
import com.draradex.companion.data.WebOsRepository
import com.draradex.companion.domain.UpdateStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MonitoringViewModel(
    application: Application,
    private val repository: MonitoringRepository,
    private val webOsRepository: WebOsRepository,
    private val updateRepository: UpdateRepository,
    ) : AndroidViewModel(application) {

    private val updateStatus = MutableStateFlow(UpdateStatus())

    fun clickWebOsPointer() {
        // Every WebOs action silently does nothing while the TV is not connected.
        if (!isWebOsConnected()) return
        runWebOsAction("LG мышь: click") {
            webOsRepository.clickPointer()
        }
    }

    fun setWebOsMute(mute: Boolean) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG mute: $mute") {
            webOsRepository.setMute(mute)
        }
    }

    fun setWebOsVolume(volume: Int) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG громкость: $volume") {
            webOsRepository.setVolume(volume)
        }
    }

    fun changeWebOsVolume(direction: Int) {
        if (!isWebOsConnected()) return
        // A direction of zero counts as volume up.
        runWebOsAction(if (direction >= 0) "LG громкость +" else "LG громкость -") {
            if (direction >= 0) webOsRepository.volumeUp() else webOsRepository.volumeDown()
        }
    }

    fun launchWebOsApp(appId: String) {
        if (!isWebOsConnected()) return
        runWebOsAction("LG запуск: $appId") {
            webOsRepository.launchApp(appId)
        }
    }

    fun checkForUpdates() {
        viewModelScope.launch {
            updateStatus.value = updateStatus.value.copy(
                isChecking = true,
                error = null,
            )
            runCatching {
                updateRepository.checkForUpdate()
            }.onSuccess { info ->
                updateStatus.value = updateStatus.value.copy(
                    isChecking = false,
                    updateInfo = info,
                    error = null,
                )
            }.onFailure { error ->
                updateStatus.value = updateStatus.value.copy(
                    isChecking = false,
                    error = error.message ?: "Не удалось проверить обновление",
                )
            }
        }
    }

    fun installUpdate() {
        // Does nothing until a check has stored updateInfo; the value is read once, before the
        // coroutine starts.
        val info = updateStatus.value.updateInfo ?: return
        viewModelScope.launch {
            updateStatus.value = updateStatus.value.copy(
                isDownloading = true,
                error = null,
                installMessage = "Скачиваем APK обновления",
            )
            runCatching {
                val app = getApplication<Application>()
                // Without the install permission the user is sent to the system settings first.
                if (!app.packageManager.canRequestPackageInstalls()) {
                    openUnknownSourcesSettings(app)
                    // error() throws here, so the download is skipped and onFailure shows this
                    // text as the error.
                    error("Разрешите установку из этого источника и нажмите установку обновления снова")
                }
                val apk = updateRepository.downloadApk(app, info)
                // getUriForFile throws if this authority or the file's directory is not configured
                // for the FileProvider; onFailure then reports that message.
                val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Required because the activity is started from the Application context, not
                    // from an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Lets the system installer read the content URI, which it could not do with
                    // the raw file path.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                app.startActivity(intent)
                "Открыт системный установщик"
            }.onSuccess { message ->
                updateStatus.value = updateStatus.value.copy(
                    isDownloading = false,
                    installMessage = message,
                    error = null,
                )
            }.onFailure { error ->
                updateStatus.value = updateStatus.value.copy(
                    isDownloading = false,
                    installMessage = null,
                    error = error.message ?: "Не удалось установить обновление",
                )
            }
        }
    }

}
