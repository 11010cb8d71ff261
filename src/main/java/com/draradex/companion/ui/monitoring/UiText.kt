package com.draradex.companion.ui.monitoring

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

@Composable
fun rememberUiText(): UiText {
    val language = Locale.getDefault().language.lowercase()
    // Keyed on language, so the text set is rebuilt when it changes. Unlisted languages fall back
    // to English.
    return remember(language) {
        when (language) {
            "uk" -> UiText.uk()
            "ru" -> UiText.ru()
            else -> UiText.en()
        }
    }
}
