/*
 * Exposes the theme view model's toggleTheme as a plain no-argument function.
 */
package com.evvanex.app.ui.screens

import com.evvanex.app.ui.theme.ThemeViewModel

internal class ToggleThemeFunction(
  private val themeViewModel: ThemeViewModel
) : () -> Unit {
  override fun invoke(): Unit = themeViewModel.toggleTheme()
}
