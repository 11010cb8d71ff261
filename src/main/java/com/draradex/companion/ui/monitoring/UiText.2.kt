package com.draradex.companion.ui.monitoring

/**
 * Holds every user-visible string for one language. No parameter has a default, so a new field
 * compiles only once uk(), ru() and en() all supply it. A missing translation therefore fails the
 * build and never silently falls back to another language.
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
    val close: String
) {
    /**
     * Each factory builds a new instance on every call. Because this is a data class, two results
     * from the same factory compare equal by value, so callers can tell whether the language
     * changed by comparing instances.
     */
    companion object {
        /**
         * Ukrainian set. "Скан", "Порт" and "Код" are spelled the same as in ru(), but each
         * factory still lists them so the two sets can change independently.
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
            close = "Закрити"
        )

        /**
         * Russian set. Keep the fields in the same order as uk() and en() so the three can be
         * compared line by line.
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
            close = "Закрыть"
        )

        /**
         * English set. Like the other two, pairingHint spells out the TV's menu path with "->"
         * between steps. The upper-case strings (hiddenFunctions, showRecent) match the casing
         * used in uk() and ru().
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
            close = "Close"
        )
    }
}
