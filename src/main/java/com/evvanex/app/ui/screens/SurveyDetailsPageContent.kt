/*
 * Shows one page of a survey pager by turning the page index into a survey id and handing it to
 * SurveyDetailsPage, with results written back into MutableState holders owned by the caller. Only
 * the page equal to pagerState.currentPage gets the live capture tick and may publish its loaded
 * survey into pageSurvey. Other pages get 0 and their loads are dropped. A fullscreen photo
 * request from any page stores its list and index.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem

/** Content of one page of the survey details pager. */
public class SurveyDetailsPageContent(
    private val browseIds: List<Int>,
    private val surveyRepository: SurveyRepository,
    private val pagerState: PagerState,
    private val capturePhotoTick: MutableState<Int>,
    private val pageSurvey: MutableState<Map<String, Any?>>,
    private val fullscreenPhotos: MutableState<List<FullscreenPhotoItem>>,
    private val fullscreenIndex: MutableState<Int>,
) {
    @Composable
    public fun PagerScope.PageContent(page: Int) {
        // A page index outside browseIds throws, so the pager's page count must match
        // browseIds.size.
        val id = browseIds[page]
        SurveyDetailsPage(
            surveyId = id,
            surveyRepository = surveyRepository,
            isActivePage = page == pagerState.currentPage,
            capturePhotoTick = if (page == pagerState.currentPage) capturePhotoTick.value else 0,
            onSurveyLoaded = remember(page, pagerState) {
                { loaded ->
                    if (page == pagerState.currentPage) pageSurvey.value = loaded
                }
            },
            onOpenFullscreenPhoto =
                remember {
                    { list, index ->
                        fullscreenPhotos.value = list
                        fullscreenIndex.value = index
                    }
                },
        )
    }
}
