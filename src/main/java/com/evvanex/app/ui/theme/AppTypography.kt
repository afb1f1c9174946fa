package com.evvanex.app.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material 3's defaults. */
val AppTypography = Typography()
