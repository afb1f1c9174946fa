package com.evvanex.app.ui.screens

import androidx.compose.material3.DrawerState

/** Opens the navigation drawer from a coroutine scope. */
private suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the drawer's open animation finishes.
    drawerState.open()
}
