package com.draradex.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draradex.companion.data.MonitoringRepository
import com.draradex.companion.domain.AppSettings
import com.draradex.companion.domain.ConnectionMode
import com.draradex.companion.domain.DeviceConnection
import com.draradex.companion.domain.MiSoundBand
import com.draradex.companion.domain.MiSoundState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val qrAdbService = WadbQrService(application)
    private val repository = MonitoringRepository(qrAdbService)
    private val connection = MutableStateFlow(DeviceConnection())
    private val settings = MutableStateFlow(AppSettings())
    private val actionStatus = MutableStateFlow("")
    private val miSound = MutableStateFlow(MiSoundState(bands = MiSoundBand.defaults()))

    fun closeApp(packageName: String) {
        // In any mode other than ADB, only the status message changes and the repository is never
        // called.
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Действие доступно только для Android ADB"
            return
        }
        runAction("Закрываем $packageName") { repository.closeApp(packageName) }
    }

    fun clearMemory() {
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Очистка памяти доступна только для Android ADB"
            return
        }
        runAction("Очищаем оперативную память") { repository.clearMemory() }
    }

    fun clearAppCache() {
        if (settings.value.connectionMode != ConnectionMode.ADB) {
            actionStatus.value = "Очистка кеша доступна только для Android ADB"
            return
        }
        runAction("Очищаем кеш приложений") { repository.clearAppCache() }
    }

    fun loadMiSound() {
        loadMiSound(showScalesOnTv = false)
    }

    fun checkMiSoundOnTv() {
        loadMiSound(showScalesOnTv = true)
    }

    private fun loadMiSound(showScalesOnTv: Boolean) {
        // Without a connection, no coroutine starts and busy is left as it was.
        if (!connection.value.isConnected) {
            val message = "ТВ бокс не подключен"
            miSound.value = miSound.value.copy(supported = false, status = message)
            addLog("MiSound: $message")
            return
        }
        viewModelScope.launch {
            miSound.value = miSound.value.copy(
                status = "Проверяем MiSound",
                busy = true,
            )
            addLog("MiSound: проверяем поддержку")
            runCatching {
                // The current bands are passed in while busy is already set, so the repository
                // sees the last displayed values.
                repository.loadMiSoundState(miSound.value.bands)
            }.onSuccess { loadedState ->
                val previousState = miSound.value
                // A failed verification is detected only by this phrase in the repository's status
                // text, so changing that wording there silently turns failures into successes.
                val verificationFailed = loadedState.status.contains("не отдает", ignoreCase = true)
                val savedBands = loadSavedMiSoundBands()
                // При сбое проверки показываем сохраненные шкалы, иначе прежние,
                // а если их нет — шкалы по умолчанию.
                val displayedBands = when {
                    // Saved bands are used only when exactly 12 are stored; any other count falls
                    // through to the previous or default bands.
                    verificationFailed && savedBands.size == 12 ->
                        MiSoundBand.defaults(savedBands)
                    verificationFailed && previousState.bands.isNotEmpty() ->
                        previousState.bands
                    verificationFailed -> MiSoundBand.defaults()
                    else -> loadedState.bands
                }
                val displayedTabletBands = displayedBands.map(MiSoundBand::value)
                miSound.value = loadedState.copy(
                    // При сбое проверки оставляем прежний переключатель и
                    // показываем отображаемые шкалы вместо прочитанных.
                    enabled = if (verificationFailed) previousState.enabled else loadedState.enabled,
                    bands = displayedBands,
                    beforeBands = if (verificationFailed) {
                        // On a failed check, the before and after values both mirror the displayed
                        // bands, so the view shows no change.
                        displayedTabletBands
                    } else {
                        loadedState.beforeBands
                    },
                    afterBands = if (verificationFailed) {
                        displayedTabletBands
                    } else {
                        // After a successful check, the earlier after-values are kept, and the
                        // loaded ones are taken only when none exist yet.
                        previousState.afterBands.ifEmpty { loadedState.afterBands }
                    },
                    busy = false,
                )
                addLog(loadedState.status)
                // This reads the state just written, so the TV menu opens only when the check
                // succeeded and reported support.
                if (showScalesOnTv && miSound.value.supported) {
                    miSound.value = miSound.value.copy(
                        status = "Открываем меню шкал MiSound на ТВ",
                        busy = true,
                    )
                    addLog("MiSound: открываем меню шкал на ТВ")
                    runCatching {
                        repository.showMiSoundScalesOnTv()
                    }.onSuccess {
                        miSound.value = miSound.value.copy(
                            status = "Меню шкал MiSound открыто и закрыто",
                            busy = false,
                        )
                        addLog("MiSound: меню шкал открыто и закрыто")
                    }.onFailure { error ->
                        miSound.value = miSound.value.copy(
                            status = "Ошибка показа шкал: ${error.message ?: error.javaClass.simpleName}",
                            busy = false,
                        )
                        addLog(miSound.value.status)
                    }
                }
            }.onFailure { error ->
                // Ошибка проверки не стирает последнюю подтвержденную шкалу.
                miSound.value = miSound.value.copy(
                    status = "Ошибка MiSound: ${error.message ?: error.javaClass.simpleName}",
                    busy = false,
                )
                addLog(miSound.value.status)
            }
        }
    }

}
