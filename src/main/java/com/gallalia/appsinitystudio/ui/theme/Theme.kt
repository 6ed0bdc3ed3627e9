/*
 * Supplies the MaterialTheme colour scheme for the app. On Android 12 and later, with dynamicColor
 * on, it uses the wallpaper-derived dynamic scheme; otherwise it uses the fixed dark or light
 * scheme below, chosen by darkTheme.
 */
package com.gallalia.appsinitystudio.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The dark scheme sets background and surface explicitly, while the light scheme leaves those to
 * lightColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFD0BCFF),
    secondary = Color(0xFFCCC2DC),
    tertiary = Color(0xFF80CBC4),
    background = Color(0xFF141218),
    surface = Color(0xFF141218)
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF6650A4),
    secondary = Color(0xFF625B71),
    tertiary = Color(0xFF00796B)
)

/** Material 3 theme; dynamic colour (Android 12+) replaces the app's colours when asked for. */
@Composable
fun AppsinityStudioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The dynamic branch comes first, so on S and later with dynamicColor the fixed schemes are
    // never used. Below S, only darkTheme decides.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
