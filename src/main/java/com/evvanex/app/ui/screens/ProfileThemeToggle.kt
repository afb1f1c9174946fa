/*
 * Wraps a theme view model as a plain callback that flips the theme.
 */
package com.evvanex.app.ui.screens

import com.evvanex.app.ui.theme.ThemeViewModel

private class ProfileThemeToggle(private val themeViewModel: ThemeViewModel) : () -> Unit {
    override fun invoke() {
        themeViewModel.toggleTheme()
    }
}
