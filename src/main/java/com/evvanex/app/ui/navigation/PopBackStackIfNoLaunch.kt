/*
 * Pops the back stack only when the launch context is null; otherwise it leaves the navigation
 * state unchanged.
 */
package com.evvanex.app.ui.navigation

import androidx.navigation.NavHostController
import com.evvanex.app.util.FieldSurveyLaunchContext

internal fun popBackStackIfNoLaunch(
    launch: FieldSurveyLaunchContext?,
    navController: NavHostController,
) {
    if (launch == null) {
        navController.popBackStack()
    }
}
