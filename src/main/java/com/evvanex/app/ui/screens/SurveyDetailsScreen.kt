/*
 * Lets the user page through surveys with a horizontal pager whose pages come from
 * SurveyDetailsPageContent. That builder gets the ids, the pager state, the photo tick and the
 * holders pageSurvey, fullscreenPhotos and fullscreenIndex, so the page composables write into
 * state owned here. The top bar and the bottom action panel read pageSurvey, but only when its id
 * matches the current page. A fullscreen photo viewer is drawn over the screen whenever
 * fullscreenPhotos is non-empty.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem
import com.evvanex.app.ui.screens.survey.create.PhotoFullscreenViewer
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.AppGlobals
import com.evvanex.app.util.Localization

/**
 * A survey's details, paging left and right over the surveys the list was showing
 * (AppGlobals.surveyBrowseIds, or this survey alone when it is not among them). The top bar and
 * the action panel follow the page shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurveyDetailsScreen(
    surveyId: Int,
    surveyRepository: SurveyRepository,
    isDark: Boolean,
    onBack: () -> Unit,
    onOpenPdf: (Int) -> Unit,
    onEditInWebView: (Int) -> Unit,
    onOpenKhasraMap: (String, Double, Double, Int) -> Unit,
    onStartFieldSurvey: (String, Int) -> Unit,
) {
    // Keyed on surveyId, so the global list is read once per opened survey; later changes to the
    // global do not change the pager.
    val browseIds = remember(surveyId) {
        AppGlobals.surveyBrowseIds.takeIf { surveyId in it } ?: listOf(surveyId)
    }
    // Never -1, since surveyId is in browseIds in both cases above.
    val initialPage = browseIds.indexOf(surveyId)
    // The page count is read from the lambda, so it is browseIds.size.
    val pagerState = rememberPagerState(initialPage = initialPage) { browseIds.size }
    val scope = rememberCoroutineScope()
    // Counts from 1: a page receives 0 while another page is shown (see SurveyDetailPhotosBlock).
    val capturePhotoTick = remember { mutableStateOf(1) }
    // Empty until a page publishes its survey, which keeps the edit, photo and map actions hidden.
    val pageSurvey = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val fullscreenPhotos = remember { mutableStateOf<List<FullscreenPhotoItem>>(emptyList()) }
    val fullscreenIndex = remember { mutableStateOf(0) }
    // A single-survey pager has nothing to swipe to, so the hint starts hidden.
    val showSwipeHint = remember { mutableStateOf(browseIds.size > 1) }
    // Kept across recompositions for the same id list and pager state, so every page shares one
    // builder.
    val pageContent = remember(browseIds, pagerState) {
        SurveyDetailsPageContent(
            browseIds, surveyRepository, pagerState, capturePhotoTick, pageSurvey, fullscreenPhotos, fullscreenIndex,
        )
    }

    // Follows the page the pager counts as current, so the actions switch to the neighbour's id as
    // a swipe settles.
    val currentId = browseIds[pagerState.currentPage]
    // The hint goes after the first swipe.
    LaunchedEffect(pagerState.currentPage) {
        // The hint is only ever cleared. For example, opened on page 3, a swipe to 4 hides it, and
        // it stays hidden after returning to 3.
        if (pagerState.currentPage != initialPage) showSwipeHint.value = false
    }
    // Only the survey of the page shown counts; until it has loaded the panel offers the actions
    // that need no survey data.
    val survey = pageSurvey.value.takeIf { (it["id"] as? Number)?.toInt() == currentId }.orEmpty()
    // Empty until the current page's survey has loaded.
    val khasra = survey["khasra_number"]?.toString().orEmpty()

    // The background follows the isDark flag rather than the theme.
    Scaffold(
        containerColor = if (isDark) AppColors.darkFormBg else AppColors.surfaceCream,
        topBar = {
            TopAppBar(
                title = { Text(Localization.t("survey_details")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Localization.t("back"))
                    }
                },
                actions = {
                    if (browseIds.size > 1) SurveyDetailsPageControls(pagerState, scope, browseIds)
                    if (survey.isNotEmpty() && canEditSurvey(survey)) {
                        // Shown only once the current survey has loaded and canEditSurvey allows
                        // it, and it opens the id of the page shown.
                        IconButton(onClick = { onEditInWebView(currentId) }) {
                            Icon(Icons.Default.Edit, contentDescription = Localization.t("edit_survey"))
                        }
                    }
                },
            )
        },
        bottomBar = {
            SurveyDetailsActionPanel(
                canAddPhoto = survey.isNotEmpty() && canAddPhotoTo(survey),
                coords = surveyCoords(survey),
                showSwipeHint = showSwipeHint,
                onOpenMap = onOpenKhasraMap,
                khasra = khasra,
                currentId = currentId,
                capturePhotoTick = capturePhotoTick,
                onFieldSurvey = onStartFieldSurvey,
                onOpenPdf = onOpenPdf,
            )
        },
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(padding).fillMaxSize(),
            key = { browseIds[it] },
        ) { page ->
            with(pageContent) { PageContent(page) }
        }
    }

    // Closing the viewer empties the list, which removes the viewer on the next composition.
    if (fullscreenPhotos.value.isNotEmpty()) {
        PhotoFullscreenViewer(
            photos = fullscreenPhotos.value,
            initialIndex = fullscreenIndex.value,
            onDismiss = { fullscreenPhotos.value = emptyList() },
        )
    }
}
