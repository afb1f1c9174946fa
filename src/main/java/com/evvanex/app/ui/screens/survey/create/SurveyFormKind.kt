package com.evvanex.app.ui.screens.survey.create

/** Which variant of the Create/Edit survey form to render. */
enum class SurveyFormKind { Loading, Coal, Dfccil, Standard }
