package com.evvanex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Shared colours. Names encode intent (primary / accent / status) rather
 * than a screen.
 */
object AppColors {
    // Brand
    val Primary = Color(0xFF7A431D)
    /**
     * Brand tones run from the lightest, PrimaryLight, to the darkest, PrimaryDark.
     */
    val PrimaryAccent = Color(0xFF9A5A2E)
    val PrimaryLight = Color(0xFFB8733F)
    val PrimaryDark = Color(0xFF3D230D)

    // Background / form chrome
    val Sand = Color(0xFFF6F0E8)
    val SurfaceCream = Color(0xFFFFFBF5)
    val Accent = Color(0xFFFA6650)
    /**
     * Dark input and form backgrounds pair with DarkText for contrast.
     */
    val DarkInputBg = Color(0xFF2C2C2C)
    val DarkFormBg = Color(0xFF1F1F1F)
    val DarkText = Color.White            // text on dark surfaces
    val LightText = Color(0xFF2A1A10)

    // Status
    val Approved = Color(0xFF27AE60) // success / "Approved"
    val Rejected = Color(0xFFE74C3C) // error / "Rejected"
    val Pending = Color(0xFFF39C12)
    val Submitted = Color(0xFFEF6C00)// "Submitted" status

    // Map drawing
    val PathStroke = Color(0xFFE65100)
    /**
     * Alpha 0x66 is about 40% opacity, so the map stays visible under the fill.
     */
    val EnclosureFill = Color(0x66C6D84A)
    /**
     * Green marks the start pin and red the end pin.
     */
    val PinStart = Color(0xFF2E7D32)
    val PinEnd = Color(0xFFC62828)
}
