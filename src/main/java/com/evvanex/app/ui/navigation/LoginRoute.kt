/*
 * Hosts the login destination: it renders LoginScreen with the current theme flag and, once login
 * succeeds, starts a data prefetch and moves to the main route.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.ui.screens.login.LoginScreen

@Composable
fun AnimatedContentScope.LoginRoute(
    entry: NavBackStackEntry,
    authRepository: AuthRepository,
    application: EvvanexApplication,
    navController: NavHostController,
    isDark: State<Boolean>
) {
    LoginScreen(
        authRepository = authRepository,
        isDark = isDark.value,
        onLoginSuccess = {
            application.prefetchService.prefetchNow()
            navController.navigate(Routes.MAIN) {
                // Removing the login entry too means pressing back on the main screen cannot
                // return to the login form.
                popUpTo(Routes.LOGIN) { inclusive = true }
            }
        }
    )
}
