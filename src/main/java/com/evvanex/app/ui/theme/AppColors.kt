package com.evvanex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Shared colours. Names encode intent (primary / accent / status) rather
 * than a screen.
 */
object AppColors {
    // Brand
    val primary = Color(0xFF7A431D)
    /**
     * Brand tones run from the lightest, primaryLight, to the darkest, primaryDark.
     */
    val primaryAccent = Color(0xFF9A5A2E)
    val primaryLight = Color(0xFFB8733F)
    val primaryDark = Color(0xFF3D230D)

    // Background / form chrome
    val sand = Color(0xFFF6F0E8)
    val surfaceCream = Color(0xFFFFFBF5)
    val accent = Color(0xFFFA6650)
    /**
     * Dark input and form backgrounds pair with darkText for contrast.
     */
    val darkInputBg = Color(0xFF2C2C2C)
    val darkFormBg = Color(0xFF1F1F1F)
    val darkText = Color.White            // text on dark surfaces
    val lightText = Color(0xFF2A1A10)
    /** Text and cards on the dark scheme's surfaces (its onSurface, onSurfaceVariant and surface). */
    val darkTextPrimary = Color(0xFFF6F0E8)
    val darkTextSecondary = Color(0xFFD4C4B4)
    val cardDark = Color(0xFF241810)

    /** Screen background: the scheme's background. */
    fun screenBg(isDark: Boolean): Color = if (isDark) Color(0xFF1A120C) else sand

    // Status
    val approved = Color(0xFF27AE60) // success / "Approved"
    val rejected = Color(0xFFE74C3C) // error / "Rejected"
    val pending = Color(0xFFF39C12)
    val submitted = Color(0xFFEF6C00)// "Submitted" status
    val freshGreenLight = approved.copy(alpha = 0.15f)

    // Map drawing
    val pathStroke = Color(0xFFE65100)
    /**
     * Alpha 0x66 is about 40% opacity, so the map stays visible under the fill.
     */
    val enclosureFill = Color(0x66C6D84A)
    /**
     * Green marks the start pin and red the end pin.
     */
    val pinStart = Color(0xFF2E7D32)
    val pinEnd = Color(0xFFC62828)
}
