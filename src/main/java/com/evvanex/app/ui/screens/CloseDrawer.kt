/*
 * Suspends until the given drawer state finishes closing.
 */
package com.evvanex.app.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
