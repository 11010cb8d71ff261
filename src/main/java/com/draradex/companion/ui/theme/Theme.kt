/*
 * Wraps content in MaterialTheme with one of two fixed colour schemes, chosen by the system
 * dark-mode setting unless the caller passes darkTheme.
 */
package com.draradex.companion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as onBackground, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1B5E5A),
    onPrimary = Color.White,
    secondary = Color(0xFFB06B24),
    tertiary = Color(0xFF536D92),
    background = Color(0xFFF4F7F9),
    surface = Color.White,
    onSurface = Color(0xFF182124),
    surfaceVariant = Color(0xFFE2E8EC)
)

/**
 * Unlike the light scheme, onPrimary is not set here, so it takes darkColorScheme's default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF71D0C8),
    secondary = Color(0xFFE4AF66),
    tertiary = Color(0xFFAABCE0),
    background = Color(0xFF101617),
    surface = Color(0xFF182124),
    onSurface = Color(0xFFE9F0F1),
    surfaceVariant = Color(0xFF2A373A)
)

@Composable
fun TvBoxCompanionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColors else LightColors
    // Passing MaterialTheme.typography through reuses whatever typography the surrounding
    // composition already provides, so only the colours change here.
    MaterialTheme(colorScheme = colors, typography = MaterialTheme.typography, content = content)
}
