/*
 * Holds every argument MainScreen takes, plus three Int fields, and replays them when invoked with
 * a Composer and an Int. invoke casts its two arguments and passes all captured values to
 * recomposeMainScreen. That function builds a composable lambda that calls MainScreen and invokes
 * the lambda directly with the same Composer and Int. Callers must supply a real Composer, since a
 * wrong type fails in the cast before any composition runs.
 */
package com.evvanex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.theme.ThemeViewModel

/**
 * Preferences, repositories and callbacks are stored by reference, so every invoke recomposes with
 * these same instances; passing different values needs a new instance.
 */
internal class MainScreenRecomposer(
    private val preferences: AppPreferences,
    private val authRepository: AuthRepository,
    private val locationRepository: LocationRepository,
    private val surveyRepository: SurveyRepository,
    private val themeViewModel: ThemeViewModel,
    private val refreshKey: Int,
    private val onLanguageChanged: () -> Unit,
    private val onCreateSurvey: () -> Unit,
    private val onCloneSurvey: (Any?) -> Unit,
    private val onEditSurvey: (Any?) -> Unit,
    private val onSurveyClick: (Composer, Int) -> Unit,
    private val onOpenPdf: (Any?) -> Unit,
    private val onFieldSurvey: () -> Unit,
    private val onLogout: () -> Unit,
    private val onImpersonationChanged: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : (Any?, Any?) -> Any? {
    /**
     * The first argument must be a Composer and the second an Int, or the casts throw
     * ClassCastException; all captured values are forwarded unchanged to recomposeMainScreen.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = recomposeMainScreen(preferences, authRepository, locationRepository, surveyRepository, themeViewModel, refreshKey, onLanguageChanged, onCreateSurvey, onCloneSurvey, onEditSurvey, onSurveyClick, onOpenPdf, onFieldSurvey, onLogout, onImpersonationChanged, changed, changed1, changed2, p1 as Composer, p2 as Int)
}

/**
 * Recomposes MainScreen with the captured arguments, in MainScreen's parameter order; the Compose
 * runtime calls a composable lambda as a (Composer, Int) function.
 */
@Suppress("UNCHECKED_CAST")
private fun recomposeMainScreen(
    preferences: AppPreferences,
    authRepository: AuthRepository,
    locationRepository: LocationRepository,
    surveyRepository: SurveyRepository,
    themeViewModel: ThemeViewModel,
    refreshKey: Int,
    onLanguageChanged: () -> Unit,
    onCreateSurvey: () -> Unit,
    onCloneSurvey: (Any?) -> Unit,
    onEditSurvey: (Any?) -> Unit,
    onSurveyClick: (Composer, Int) -> Unit,
    onOpenPdf: (Any?) -> Unit,
    onFieldSurvey: () -> Unit,
    onLogout: () -> Unit,
    onImpersonationChanged: () -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer,
    force: Int
): Any? {
    // MainScreen is called inside a lambda because a composable cannot run without the Composer
    // the runtime supplies; the cast below passes that Composer and Int in directly.
    val body: @Composable () -> Unit = {
        MainScreen(
            preferences, authRepository, locationRepository, surveyRepository, themeViewModel, refreshKey,
            onLanguageChanged, onCreateSurvey, onCloneSurvey, onEditSurvey, onSurveyClick as (Int, List<Int>) -> Unit, onOpenPdf,
            onFieldSurvey, onLogout, onImpersonationChanged
        )
    }
    (body as (Composer, Int) -> Unit)(composer, force)
    // Always Unit, which satisfies the Any? return type of the (Any?, Any?) -> Any? function that
    // invoke implements.
    return Unit
}
