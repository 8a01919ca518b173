/*
 * Builds the app's type scale from Material 3's default Typography, changing only the font family
 * of each style. Sizes, weights, line heights and letter spacing stay at the Material defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/** The app's font, the same one PdfExporter draws with. */
val VazirFontFamily = FontFamily(Font(R.font.vazirmatn))

/**
 * One default instance supplies all fifteen copied styles below. A style left out of AppTypography
 * would fall back to Material's default font.
 */
private val defaults = Typography()

/** Material 3's type scale with every style set in the app's font. */
val AppTypography = Typography(
    displayLarge = defaults.displayLarge.copy(fontFamily = VazirFontFamily),
    displayMedium = defaults.displayMedium.copy(fontFamily = VazirFontFamily),
    displaySmall = defaults.displaySmall.copy(fontFamily = VazirFontFamily),
    headlineLarge = defaults.headlineLarge.copy(fontFamily = VazirFontFamily),
    headlineMedium = defaults.headlineMedium.copy(fontFamily = VazirFontFamily),
    headlineSmall = defaults.headlineSmall.copy(fontFamily = VazirFontFamily),
    titleLarge = defaults.titleLarge.copy(fontFamily = VazirFontFamily),
    titleMedium = defaults.titleMedium.copy(fontFamily = VazirFontFamily),
    titleSmall = defaults.titleSmall.copy(fontFamily = VazirFontFamily),
    bodyLarge = defaults.bodyLarge.copy(fontFamily = VazirFontFamily),
    bodyMedium = defaults.bodyMedium.copy(fontFamily = VazirFontFamily),
    bodySmall = defaults.bodySmall.copy(fontFamily = VazirFontFamily),
    labelLarge = defaults.labelLarge.copy(fontFamily = VazirFontFamily),
    labelMedium = defaults.labelMedium.copy(fontFamily = VazirFontFamily),
    labelSmall = defaults.labelSmall.copy(fontFamily = VazirFontFamily)
)
