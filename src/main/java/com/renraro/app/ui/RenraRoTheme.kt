/*
 * Wraps composable content in MaterialTheme with one fixed light color scheme; colors not set
 * there keep the lightColorScheme defaults.
 */
package com.renraro.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RenraRoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = RenraRoColors,
        content = content
    )
}

/**
 * Only a light scheme exists and RenraRoTheme always applies it, so system dark mode never changes
 * these colors.
 */
private val RenraRoColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF6750A4),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADDFF),
    secondary = Color(0xFF625B71),
    tertiary = Color(0xFF7D5260),
    background = Color(0xFFFFFBFE),
    surface = Color(0xFFFFFBFE),
    error = Color(0xFFBA1A1A)
)
