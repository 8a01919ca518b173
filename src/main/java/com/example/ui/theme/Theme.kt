/*
 * Builds the app's Material 3 theme from two fixed brand-palette color schemes and picks one by
 * the darkTheme flag. After each composition outside editor preview, it paints the system bars
 * with the scheme background and sets bar icon contrast to match, then wraps content in
 * MaterialTheme with the shared typography.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Gold on near-black: text over primary and secondary colors uses the dark background shade, so it
 * contrasts with the bright amber.
 */
private val DarkColorScheme = darkColorScheme(
    primary = JaheshGoldPrimary,
    onPrimary = JaheshDarkBackground,
    primaryContainer = JaheshGoldDark,
    onPrimaryContainer = JaheshTextWhite,
    secondary = JaheshGoldSecondary,
    onSecondary = JaheshDarkBackground,
    secondaryContainer = JaheshDarkSurfaceVariant,
    onSecondaryContainer = JaheshGoldSecondary,
    tertiary = JaheshRocketOrange,
    onTertiary = JaheshDarkBackground,
    background = JaheshDarkBackground,
    onBackground = JaheshTextPrimaryDark,
    surface = JaheshDarkSurface,
    onSurface = JaheshTextPrimaryDark,
    surfaceVariant = JaheshDarkSurfaceVariant,
    onSurfaceVariant = JaheshTextSecondaryDark,
    outline = JaheshBorderColor
)

/**
 * Swaps the gold shades relative to the dark scheme: the darker amber is primary and the lighter
 * one is its container.
 */
private val LightColorScheme = lightColorScheme(
    primary = JaheshGoldDark,
    onPrimary = JaheshLightBackground,
    primaryContainer = JaheshGoldSecondary,
    onPrimaryContainer = JaheshDarkBackground,
    secondary = JaheshGoldPrimary,
    onSecondary = JaheshLightBackground,
    secondaryContainer = JaheshLightSurfaceVariant,
    onSecondaryContainer = JaheshGoldDark,
    tertiary = JaheshRocketOrange,
    onTertiary = JaheshLightBackground,
    background = JaheshLightBackground,
    onBackground = JaheshTextPrimaryLight,
    surface = JaheshLightSurface,
    onSurface = JaheshTextPrimaryLight,
    surfaceVariant = JaheshLightSurfaceVariant,
    onSurfaceVariant = JaheshTextSecondaryLight,
    outline = JaheshLightBorder
)

@Composable
fun JaheshTheme(
    darkTheme: Boolean = true, // Dark theme by default
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Skipped while rendering in an editor preview.
    if (!view.isInEditMode) {
        SideEffect {
            // The cast yields null when the view's context is not an Activity, for example a
            // wrapped context, and the bars are then left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colorScheme.background.toArgb()
                window.navigationBarColor = colorScheme.background.toArgb()
                val windowInsetsController = WindowCompat.getInsetsController(window, view)
                // A light bar appearance means dark icons, so it is enabled only for the light
                // scheme, where the bars take the pale background.
                windowInsetsController.isAppearanceLightStatusBars = !darkTheme
                windowInsetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = AppTypography,
        content = content
    )
}
