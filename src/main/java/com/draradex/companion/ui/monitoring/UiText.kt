/*
 * Supplies every on-screen label in Ukrainian, Russian or English as one UiText value chosen from
 * the device's default locale. rememberUiText reads the language code, picks the matching factory
 * in the companion object and caches the result in composition, so composables take their labels
 * from that single object instead of looking up strings one by one. Each factory fills every field
 * with named arguments, and the three language sets must be kept in step with each other.
 */
package com.draradex.companion.ui.monitoring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

/**
 * This must run inside composition because of remember. Callers get the same UiText instance
 * across recompositions as long as the language code does not change, which avoids building a
 * fresh object of several dozen strings each time.
 */
@Composable
fun rememberUiText(): UiText {
    // Only the language part of the default locale matters, so region variants such as uk-UA and
    // plain uk map alike. Kotlin's lowercase() uses the invariant locale, which keeps the result
    // independent of the very locale being inspected. Locale.getDefault() is not Compose state, so
    // a change is noticed only when this call recomposes for some other reason.
    val language = Locale.getDefault().language.lowercase()
    // The block is keyed on the language code: when the code differs from the last recomposition,
    // the block reruns and a new UiText replaces the cached one.
    return remember(language) {
        // Any code other than uk or ru falls back to English, so unsupported languages still get a
        // complete set of labels.
        when (language) {
            "uk" -> UiText.uk()
            "ru" -> UiText.ru()
            else -> UiText.en()
        }
    }
}

/**
 * Every property is a required String with no default, so adding a label means adding a parameter
 * here and an argument in each of uk(), ru() and en(); the compiler rejects a factory that omits
 * one. Because this is a data class, it has value equality, so two instances from the same factory
 * compare equal.
 */
data class UiText(
    val appName: String,
    val monitoring: String,
    val settings: String,
    val hidden: String,
    val update: String,
    val connecting: String,
    val connect: String,
    val disconnect: String,
    val refresh: String,
    val scan: String,
    val hiddenFunctions: String,
    val tvBoxProfile: String,
    val activeApps: String,
    val noProcessData: String,
    val connectionSettings: String,
    val connectOnStart: String,
    val connectOnStartHint: String,
    val savedBoxes: String,
    val showRecent: String,
    val hideRecent: String,
    val connectSelected: String,
    val currentStatus: String,
    val manualConnection: String,
    val tvBoxIp: String,
    val port: String,
    val code: String,
    val waiting: String,
    val resetAdbKey: String,
    val pairingHint: String,
    val connectionLogs: String,
    val sending: String,
    val sendDiagnostics: String,
    val noConnectionEvents: String,
    val clearMemory: String,
    val clearCache: String,
    val codecsAndCertificates: String,
    val close: String,
    // Monitoring details and the codec dialog
    val uptime: String,
    val usage: String,
    val foregroundApp: String,
    val media: String,
    val userPackages: String,
    val codecs: String,
    val certificates: String,
    val display: String,
    val audio: String,
    // Pairing, MiSound and its presets
    val pairingPort: String,
    val pair: String,
    val check: String,
    val showOnTv: String,
    val apply: String,
    val bass: String,
    val speech: String,
    val clarity: String,
    val flat: String,
    // LG webOS remote and the update tab
    val pointer: String,
    val click: String,
    val volume: String,
    val mute: String,
    val appId: String,
    val launch: String,
    val currentVersion: String,
    val install: String,
    val noUpdate: String
) {
    // These are factories rather than shared constants: each call allocates a new instance, which
    // is why rememberUiText caches the one it picks.
    companion object {
        /**
         * Ukrainian set. Capitals in labels such as hiddenFunctions and showRecent are written
         * into the strings themselves, and usage keeps the used, free, total order shared by all
         * three sets.
         */
        fun uk() = UiText(
            appName = "ТВ БОКС компаньйон",
            monitoring = "Моніторинг",
            settings = "Налаштування",
            hidden = "Приховані",
            update = "Оновлення",
            connecting = "Підключаємо",
            connect = "Підключити",
            disconnect = "Відключити",
            refresh = "Оновити",
            scan = "Скан",
            hiddenFunctions = "ПРИХОВАНІ ФУНКЦІЇ",
            tvBoxProfile = "Профіль ТВ бокса",
            activeApps = "Активні застосунки",
            noProcessData = "Немає даних про процеси",
            connectionSettings = "Налаштування підключення",
            connectOnStart = "Підключатися при запуску",
            connectOnStartHint = "Під час старту пробуємо підключити вибраний ТВ бокс.",
            savedBoxes = "Збережені ТВ бокси",
            showRecent = "РАНІШЕ ПІДКЛЮЧЕНІ",
            hideRecent = "Сховати раніше підключені",
            connectSelected = "Підключити вибраний ТВ бокс",
            currentStatus = "Поточний статус",
            manualConnection = "Ручне підключення",
            tvBoxIp = "IP ТВ бокса",
            port = "Порт",
            code = "Код",
            waiting = "Чекаємо",
            resetAdbKey = "Скинути ADB-ключ",
            pairingHint = "На ТВ: Налаштування розробника -> Бездротове налагодження -> Сполучення за кодом.",
            connectionLogs = "Логи підключення",
            sending = "Надсилаємо",
            sendDiagnostics = "Надіслати діагностику",
            noConnectionEvents = "Поки немає подій підключення",
            clearMemory = "Очистити пам'ять",
            clearCache = "Очистити кеш",
            codecsAndCertificates = "ІНФО про кодеки та сертифікати",
            close = "Закрити",
            uptime = "Час роботи",
            usage = "зайнято / вільно / всього",
            foregroundApp = "На екрані",
            media = "Відтворення",
            userPackages = "Застосунки користувача",
            codecs = "Кодеки",
            certificates = "Сертифікати",
            display = "Дисплей",
            audio = "Звук",
            pairingPort = "Порт сполучення",
            pair = "Сполучити",
            check = "Перевірити",
            showOnTv = "Показати на ТВ",
            apply = "Застосувати",
            bass = "Бас",
            speech = "Мовлення",
            clarity = "Чіткість",
            flat = "Рівний",
            pointer = "Курсор",
            click = "Клік",
            volume = "Гучність",
            mute = "Без звуку",
            appId = "ID застосунку",
            launch = "Запустити",
            currentVersion = "Поточна версія",
            install = "Встановити",
            noUpdate = "Оновлень немає"
        )

        /**
         * Russian set, matching the Ukrainian one field for field. The port and code labels read
         * the same in both, and the pairing hint mirrors the on-TV menu path for pairing with a
         * code under wireless debugging.
         */
        fun ru() = UiText(
            appName = "ТВ БОКС компаньон",
            monitoring = "Мониторинг",
            settings = "Настройки",
            hidden = "Скрытые",
            update = "Обновление",
            connecting = "Подключаем",
            connect = "Подключить",
            disconnect = "Отключить",
            refresh = "Обновить",
            scan = "Скан",
            hiddenFunctions = "СКРЫТЫЕ ФУНКЦИИ",
            tvBoxProfile = "Профиль ТВ бокса",
            activeApps = "Активные приложения",
            noProcessData = "Нет данных по процессам",
            connectionSettings = "Настройки подключения",
            connectOnStart = "Подключаться при запуске",
            connectOnStartHint = "При старте пробуем подключить выбранный ТВ бокс.",
            savedBoxes = "Сохраненные ТВ боксы",
            showRecent = "РАНЕЕ ПОДКЛЮЧЕННЫЕ",
            hideRecent = "Скрыть ранее подключенные",
            connectSelected = "Подключить выбранный ТВ бокс",
            currentStatus = "Текущий статус",
            manualConnection = "Ручное подключение",
            tvBoxIp = "IP ТВ бокса",
            port = "Порт",
            code = "Код",
            waiting = "Ждём",
            resetAdbKey = "Сбросить ADB-ключ",
            pairingHint = "На ТВ: Настройки разработчика -> Беспроводная отладка -> Сопряжение по коду.",
            connectionLogs = "Логи подключения",
            sending = "Отправляем",
            sendDiagnostics = "Отправить диагностику",
            noConnectionEvents = "Пока нет событий подключения",
            clearMemory = "Очистить память",
            clearCache = "Очистить кеш",
            codecsAndCertificates = "ИНФО по кодекам и сертификатам",
            close = "Закрыть",
            uptime = "Время работы",
            usage = "занято / свободно / всего",
            foregroundApp = "На экране",
            media = "Воспроизведение",
            userPackages = "Приложения пользователя",
            codecs = "Кодеки",
            certificates = "Сертификаты",
            display = "Дисплей",
            audio = "Звук",
            pairingPort = "Порт сопряжения",
            pair = "Сопрячь",
            check = "Проверить",
            showOnTv = "Показать на ТВ",
            apply = "Применить",
            bass = "Бас",
            speech = "Речь",
            clarity = "Четкость",
            flat = "Ровный",
            pointer = "Курсор",
            click = "Клик",
            volume = "Громкость",
            mute = "Без звука",
            appId = "ID приложения",
            launch = "Запустить",
            currentVersion = "Текущая версия",
            install = "Установить",
            noUpdate = "Обновлений нет"
        )

        /**
         * English set, served both for English and as the fallback for every other unsupported
         * language. Arguments are named, so their order need not match the constructor.
         */
        fun en() = UiText(
            appName = "TV BOX Companion",
            monitoring = "Monitoring",
            settings = "Settings",
            hidden = "Hidden",
            update = "Update",
            connecting = "Connecting",
            connect = "Connect",
            disconnect = "Disconnect",
            refresh = "Refresh",
            scan = "Scan",
            hiddenFunctions = "HIDDEN FUNCTIONS",
            tvBoxProfile = "TV box profile",
            activeApps = "Active apps",
            noProcessData = "No process data",
            connectionSettings = "Connection settings",
            connectOnStart = "Connect on launch",
            connectOnStartHint = "Try to connect the selected TV box at app start.",
            savedBoxes = "Saved TV boxes",
            showRecent = "PREVIOUSLY CONNECTED",
            hideRecent = "Hide previously connected",
            connectSelected = "Connect selected TV box",
            currentStatus = "Current status",
            manualConnection = "Manual connection",
            tvBoxIp = "TV box IP",
            port = "Port",
            code = "Code",
            waiting = "Waiting",
            resetAdbKey = "Reset ADB key",
            pairingHint = "On TV: Developer options -> Wireless debugging -> Pair with code.",
            connectionLogs = "Connection logs",
            sending = "Sending",
            sendDiagnostics = "Send diagnostics",
            noConnectionEvents = "No connection events yet",
            clearMemory = "Clear memory",
            clearCache = "Clear cache",
            codecsAndCertificates = "Codec and certificate info",
            close = "Close",
            uptime = "Uptime",
            usage = "used / free / total",
            foregroundApp = "Foreground app",
            media = "Playback",
            userPackages = "User packages",
            codecs = "Codecs",
            certificates = "Certificates",
            display = "Display",
            audio = "Audio",
            pairingPort = "Pairing port",
            pair = "Pair",
            check = "Check",
            showOnTv = "Show on TV",
            apply = "Apply",
            bass = "Bass",
            speech = "Speech",
            clarity = "Clarity",
            flat = "Flat",
            pointer = "Pointer",
            click = "Click",
            volume = "Volume",
            mute = "Mute",
            appId = "App ID",
            launch = "Launch",
            currentVersion = "Current version",
            install = "Install",
            noUpdate = "No update"
        )
    }
}
