/*
 * Binds the main bottom bar to shared state: the selected tab is read from and written to one
 * MutableIntState, and the theme flag is read from a State.
 */
package com.evvanex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class MainBottomBarContent(
  private val onCreateSurvey: () -> Unit,
  private val selectedTab: MutableIntState,
  private val isDark: State<Boolean>
) {
  @Composable
  public fun Content() {
    MainBottomBar(
        selectedTab = selectedTab.intValue,
        isDark = isDark.value,
        onSelectTab = remember { { it: Int -> selectedTab.intValue = it } },
        onCreate = remember(onCreateSurvey) {
          // Rebuilt only when onCreateSurvey changes, so recompositions keep the same wrapper.
          GatedCreateFunction(onCreateSurvey)
        },
    )
  }
}
