/*
 * Builds a light and a dark Material 3 color scheme from fixed colors and AppColors entries, and a
 * composable that picks one by a dark flag (the system setting by default) and wraps content in
 * MaterialTheme with AppTypography. The gradient, glass and card text helpers sit outside the
 * schemes. Callers should pass them the same flag they gave EvvanexTheme so their colors match the
 * active scheme.
 */
package com.evvanex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App Color Palette
private val lightPrimary = AppColors.primary
private val lightOnPrimary = Color.White
private val lightSecondary = AppColors.primaryAccent
private val lightOnSecondary = Color.White

private val lightBackground = AppColors.sand
private val lightOnBackground = AppColors.lightText

private val lightSurface = AppColors.surfaceCream
private val lightOnSurface = AppColors.lightText

/**
 * This is the same value cardSubtitleColor returns in light mode, so card subtitles match the
 * scheme's onSurfaceVariant.
 */
private val lightOnSurfaceVariant = Color(0xFF6B5344)

/**
 * Color roles not set here keep the defaults from lightColorScheme, so components that use them
 * will not follow the app palette.
 */
private val LightColors = lightColorScheme(
    primary = lightPrimary,
    onPrimary = lightOnPrimary,

    secondary = lightSecondary,
    onSecondary = lightOnSecondary,

    background = lightBackground,
    onBackground = lightOnBackground,

    surface = lightSurface,
    onSurface = lightOnSurface,

    onSurfaceVariant = lightOnSurfaceVariant,

    outline = lightPrimary.copy(alpha = 0.35f),
    outlineVariant = Color(0xFFDCC4AE),

    surfaceVariant = Color(0xFFF0E6DA)
)

// Dark Mode Colors
private val darkPrimary = Color(0xFFD4A574)
private val darkOnPrimary = Color(0xFF3D230D)
private val darkSecondary = Color(0xFFC49A6C)
private val darkOnSecondary = Color(0xFF3D230D)

/**
 * This matches the second stop of the dark gradientColors list, so a gradient starting there
 * blends into the plain background.
 */
private val darkBackground = Color(0xFF1A120C)
private val darkSurface = AppColors.cardDark
private val darkOnBackground = Color(0xFFF6F0E8)
private val darkOnSurface = AppColors.darkTextPrimary
private val darkOnSurfaceVariant = AppColors.darkTextSecondary

/**
 * The dark outline is the same value that glassBorderColor returns in dark mode, and the light
 * outlineVariant matches its light border.
 */
private val DarkColors = darkColorScheme(
    primary = darkPrimary,
    onPrimary = darkOnPrimary,
    secondary = darkSecondary,
    onSecondary = darkOnSecondary,
    background = darkBackground,
    surface = darkSurface,
    onBackground = darkOnBackground,
    onSurface = darkOnSurface,
    onSurfaceVariant = darkOnSurfaceVariant,
    outline = Color(0xFF5C4030),
    outlineVariant = Color(0xFF4A3528),
    surfaceVariant = Color(0xFF2A1C12)
)

/**
 * Main theme wrapper for the app
 */
@Composable
fun EvvanexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes share AppTypography. Flipping darkTheme only swaps colors, and the content
    // recomposes with the other scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content
    )
}

// Gradient colors for backgrounds
fun gradientColors(isDark: Boolean): List<Color> = if (isDark) listOf(
    Color(0xFF140E0A),
    Color(0xFF1A120C),
    AppColors.primaryDark,
    Color(0xFF4A2A14)
) else listOf(
    Color(0xFF5C3214),
    AppColors.primaryDark,
    AppColors.primary,
    Color(0xFF8B5A32)
)

// Surface glass colors
fun glassColor(isDark: Boolean): Color = if (isDark) Color(0xFF241810) else Color(0xFFFFF8F0)
/**
 * Because these borders repeat scheme outline values, changing one without the other makes glass
 * borders differ from outlined components.
 */
fun glassBorderColor(isDark: Boolean): Color = if (isDark) Color(0xFF5C4030) else Color(0xFFDCC4AE)

// Text colors
fun cardTitleColor(isDark: Boolean): Color = if (isDark) AppColors.darkTextPrimary else AppColors.primaryDark
fun cardSubtitleColor(isDark: Boolean): Color = if (isDark) Color(0xFFD4C4B4) else Color(0xFF6B5344)
