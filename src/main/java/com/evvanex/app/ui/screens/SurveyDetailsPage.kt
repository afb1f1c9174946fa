/*
 * Shows one survey as a page of the details pager. The first effect loads the survey through
 * loadSurvey whenever surveyId changes. The page then shows a spinner, an error text or the
 * details: fields, the coal Measuring Book block when one loaded, the photo block and, for drafts
 * only, a Submit button. The holders for loading, survey, coalMb and coalDetailNames are created
 * here and handed unchanged to loadSurvey, to the photo block and to submitSurvey, so all of them
 * read and write the same page state. onSurveyLoaded is called only while this page is the one
 * shown.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.domain.model.SurveyStatus
import com.evvanex.app.domain.model.surveyMobileEditAllowed
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.components.feedback.LoadingState
import com.evvanex.app.ui.components.form.FormSubmitButton
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One survey of the details pager: its fields, its coal Measuring Book where it has one, its
 * photos, and Submit while it is a draft. The page shown also publishes its survey to the screen.
 */
@Composable
internal fun SurveyDetailsPage(
    surveyId: Int,
    surveyRepository: SurveyRepository,
    isActivePage: Boolean,
    capturePhotoTick: Int,
    onSurveyLoaded: (Map<String, Any?>) -> Unit,
    onOpenFullscreenPhoto: (List<FullscreenPhotoItem>, Int) -> Unit,
) {
    // The loads write the page's state on the main thread, as the composition reads it there.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Starts true so that the first frame, before any fetch has run, shows the spinner instead of
    // the error text.
    val loading = remember { mutableStateOf(true) }
    // Stays null until a fetch returns a non-empty survey, and a later failed fetch never clears
    // it.
    val survey = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val coalMb = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Keeps its names across reloads, because loadSurvey fetches the names only while this map is
    // empty.
    val coalDetailNames = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Drives the Submit button's busy look and is handed to submitSurvey together with the other
    // holders.
    val submitting = remember { mutableStateOf(false) }

    // Keyed on surveyId only, so the effect does not run again when isActivePage changes. The
    // isActivePage value it passes is the one at launch, and the effect below covers a later
    // switch to active.
    LaunchedEffect(surveyId) {
        withContext(Dispatchers.Main) {
            loadSurvey(surveyRepository, surveyId, isActivePage, loading, survey, coalMb, coalDetailNames, onSurveyLoaded)
        }
    }
    // A page loaded while a neighbour was shown publishes its survey when it becomes the page shown.
    LaunchedEffect(isActivePage, survey.value) {
        // Runs when the page becomes active or when its survey changes. For example, if page 2
        // loads while page 1 is shown, loadSurvey does not publish; a swipe to page 2 then sets
        // isActivePage and publishes here.
        if (isActivePage) survey.value?.let(onSurveyLoaded)
    }

    val data = survey.value
    // A null survey means nothing has loaded yet: the spinner while a fetch is running, and the
    // error text once it has finished without data.
    if (data == null) {
        if (loading.value) {
            LoadingState(modifier = Modifier.fillMaxSize(), tint = AppColors.primary)
        } else {
            Text(
                Localization.t("error_loading_survey"),
                color = AppColors.rejected,
                modifier = Modifier.fillMaxWidth().padding(AppSpacing.lg)
            )
        }
        // Returning here skips the whole details column, so nothing below ever reads a null
        // survey.
        return
    }

    val status = SurveyStatus.fromRaw(data["state"]?.toString())
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(
                data.text("khasra_number"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Any status not listed, drafts included, uses the neutral onSurfaceVariant colour.
            val statusColor = when (status) {
                SurveyStatus.APPROVED -> AppColors.approved
                SurveyStatus.REJECTED -> AppColors.rejected
                SurveyStatus.SUBMITTED -> AppColors.submitted
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            // The chip uses the status colour at 15% alpha as its background behind text in the
            // full colour.
            Surface(shape = AppShapes.pill, color = statusColor.copy(alpha = 0.15f)) {
                Text(
                    status.label,
                    color = statusColor,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        // text() turns a missing or null field into an empty string, which DetailRow then shows as
        // a dash.
        DetailRow(Localization.t("village"), data.text("village_name"))
        DetailRow(Localization.t("khata_no"), data.text("khata_no"))
        DetailRow(Localization.t("survey_type"), data.text("survey_type"))
        DetailRow(Localization.t("date"), data.text("survey_date"))
        DetailRow(Localization.t("total_area"), data.text("total_area"))
        DetailRow(Localization.t("acquired_area"), data.text("acquired_area"))
        DetailRow(Localization.t("land_type"), data.text("crop_type_name"))
        DetailRow(Localization.t("irrigation_type"), data.text("irrigation_type"))
        // The row is left out when surveyCoords finds no usable point. Each value is printed with
        // six decimals, so 23.5 becomes 23.500000.
        surveyCoords(data)?.let { (lat, lng) ->
            DetailRow(Localization.t("khasra_location"), Localization.t("khasra_map_coords", "%.6f".format(lat), "%.6f".format(lng)))
        }
        // One landowner per line. An empty list, or rows that all lack a name, joins to blank text
        // ("\n" for two rows), and that shows the placeholder.
        DetailRow(
            Localization.t("landowners"),
            data.rows("landowner_ids").joinToString("\n") { it.text("name") }
                .ifBlank { Localization.t("no_landowner_selected") }
        )
        // A quantity that is missing or is not a number counts as 1. For example {tree_name: Neem,
        // quantity: 3.0} becomes "Neem × 3", while a quantity of "3" sent as a string shows as ×
        // 1.
        DetailRow(
            Localization.t("trees"),
            data.rows("tree_lines").joinToString("\n") { "${it.text("tree_name")} × ${(it["quantity"] as? Number)?.toInt() ?: 1}" }
                .ifBlank { Localization.t("no_trees_added") }
        )
        // Same rule as the trees: a missing or non-numeric asset_count shows as × 1.
        DetailRow(
            Localization.t("assets"),
            data.rows("award_structures").joinToString("\n") { "${it.text("structure_type")} × ${(it["asset_count"] as? Number)?.toInt() ?: 1}" }
                .ifBlank { Localization.t("no_assets_added") }
        )
        DetailRow(Localization.t("remarks"), data.text("remarks"))

        // Only present when the Measuring Book request succeeded with non-empty data; see
        // loadSurvey.
        coalMb.value?.let { mb ->
            HorizontalDivider()
            Text(Localization.t("measuring_book"), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // A missing or non-map owner entry becomes an empty map, so its rows show dashes.
            val landowner = (mb["landowner"] as? Map<*, *>).orEmpty()
            val houseOwner = (mb["house_owner"] as? Map<*, *>).orEmpty()
            DetailRow(Localization.t("landowner"), landowner["name"]?.toString().orEmpty())
            DetailRow(Localization.t("rakba"), landowner["rakba"]?.toString().orEmpty())
            // Only a Boolean false or the string "false" means a separate house owner. A missing
            // value (null) or 0 still counts as the same owner.
            val sameOwner = houseOwner["same_as_landowner"].let { it != false && it?.toString() != "false" }
            DetailRow(
                Localization.t("house_owner"),
                if (sameOwner) Localization.t("same_as_landowner") else houseOwner["name"]?.toString().orEmpty()
            )
            // An asset shows the master's name for its detail id, else the name the record carries.
            DetailRow(
                Localization.t("house_wells_a"),
                (mb["house_lines"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().joinToString("\n") { line ->
                    val detailId = (line["detail_id"] as? Number)?.toInt()
                    // A detail_id that is missing or not a number looks up null, so the line falls
                    // back to its own detail_name.
                    val name = coalDetailNames.value[detailId] ?: line["detail_name"]?.toString().orEmpty()
                    "$name · ${line["area_sqft"] ?: ""} ${Localization.t("area_sqft")}"
                }
            )
        }

        HorizontalDivider()
        // The photo block is built again on every recomposition. It gets the same state holders
        // and onSurveyLoaded as loadSurvey, plus this page's scope, the tick and whether the page
        // is active.
        with(
            SurveyDetailsPhotosContent(
                surveyId = surveyId,
                surveyRepository = surveyRepository,
                allPhotos = (data["photos"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>(),
                canAddPhotos = canAddPhotoTo(data),
                isActive = isActivePage,
                capturePhotoTick = capturePhotoTick,
                onOpenPhotos = onOpenFullscreenPhoto,
                scope = scope,
                loading = loading,
                survey = survey,
                coalMb = coalMb,
                coalDetailNames = coalDetailNames,
                onSurveyLoaded = onSurveyLoaded,
            )
        ) { Content() }

        // Submit exists only for drafts. It runs in this page's scope, which Compose cancels when
        // the page leaves composition.
        if (status == SurveyStatus.DRAFT) {
            FormSubmitButton(
                text = Localization.t("submit_survey"),
                loading = submitting.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // Gets the page's state holders and the submitting flag as well as the
                        // repository and id.
                        submitSurvey(
                            surveyRepository, surveyId, isActivePage, loading, survey, coalMb, coalDetailNames,
                            onSurveyLoaded, submitting,
                        )
                    }
                }
            )
        }
    }
}

/** A label over its value; a blank value shows a dash. */
@Composable
private fun DetailRow(label: String, value: String) {
    // A label over its value, stacked vertically at full width.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // ifBlank also catches text that is only whitespace, such as the newlines left by joining
        // empty names.
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Returns an empty string for a missing key or a null value. Other values keep their toString
 * form, so a number such as 2.0 prints as "2.0".
 */
private fun Map<*, *>.text(key: String): String = this[key]?.toString().orEmpty()

/**
 * A non-list value gives an empty list, and any entries that are not maps are dropped.
 */
private fun Map<*, *>.rows(key: String): List<Map<*, *>> = (this[key] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

/**
 * Loads one survey into the page's state holders, with its coal Measuring Book where the server
 * has one (other surveys answer with an error, which leaves coalMb null) and the names of the
 * MB's asset types. A failed load keeps what was shown; only the page shown publishes the survey.
 */
internal suspend fun loadSurvey(
    surveyRepository: SurveyRepository,
    surveyId: Int,
    isActive: Boolean,
    loading: MutableState<Boolean>,
    survey: MutableState<Map<String, Any?>?>,
    coalMb: MutableState<Map<String, Any?>?>,
    coalDetailNames: MutableState<Map<Int, String>>,
    onSurveyLoaded: (Map<String, Any?>) -> Unit,
) {
    // Set before the first suspension, so the page shows the spinner while it has no data yet.
    loading.value = true
    val loaded = surveyRepository.fetchSurvey(surveyId)
    // An empty result counts as failure: nothing is written, and the earlier survey, if there is
    // one, stays on screen.
    if (loaded.isNotEmpty()) {
        // The Measuring Book is requested only after the survey itself has loaded. A failed
        // request or an empty map both become null, and that hides the MB block.
        val mb = fetchData(ApiEndpoints.coalSurveyMb(surveyId))?.let(ApiClient::parseDataMap)?.takeIf { it.isNotEmpty() }
        // The names are fetched only when there is an MB to label and none are cached yet. An
        // empty reply leaves the map empty, so the next load asks again.
        if (mb != null && coalDetailNames.value.isEmpty()) {
            coalDetailNames.value = fetchData(ApiEndpoints.COAL_HOUSE_DETAILS)?.let(ApiClient::parseDataList).orEmpty()
                .mapNotNull { row ->
                    val id = (row["id"] as? Number)?.toInt() ?: return@mapNotNull null
                    // Prefers display_name, then name, then an empty string. For example {id: 4.0,
                    // name: Well} maps to 4 to "Well"; if an id appears twice, toMap keeps the
                    // last row.
                    id to (row["display_name"] ?: row["name"] ?: "").toString()
                }.toMap()
        }
        // Both writes run back to back with no suspension between them, so a recomposition sees
        // the new survey together with its MB. On a reload where the MB fetch fails, the block is
        // cleared.
        coalMb.value = mb
        survey.value = loaded
        if (isActive) onSurveyLoaded(loaded)
    }
    // Reached on success and on an empty result alike, which switches the empty page from spinner
    // to error text.
    loading.value = false
}

/** The JSON body of a GET, or null on any error or non-2xx reply. */
private suspend fun fetchData(path: String): Map<String, Any>? = runCatching {
    // Yields null when the call throws, when the reply is not 2xx, or when the body is null.
    ApiClient.api.getByUrl(ApiClient.apiUrl(path)).takeIf { it.isSuccessful }?.body()
}.getOrNull()

/** The survey's point, when both coordinates are set (|x| < 0.0001 counts as unset). */
internal fun surveyCoords(survey: Map<String, Any?>): Pair<Double, Double>? {
    // Accepts a JSON number or a numeric string such as "23.61"; anything else gives null.
    val lat = survey["latitude"].let { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
    val lng = survey["longitude"].let { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
    // A value within 0.0001 of zero on either axis counts as unset. For example (0.0, 85.3)
    // returns null, and so does a survey with no latitude key.
    if (lat == null || lng == null || abs(lat) < 0.0001 || abs(lng) < 0.0001) return null
    return lat to lng
}

/** As the list's add-photo rule: any survey not approved, and an approved one while still editable. */
internal fun canAddPhotoTo(survey: Map<String, Any?>): Boolean =
    SurveyStatus.fromRaw(survey["state"]?.toString()) != SurveyStatus.APPROVED || canEditSurvey(survey)

/**
 * Passes state and the three date fields as strings, with null where the key is missing, to
 * surveyMobileEditAllowed, which makes the decision.
 */
internal fun canEditSurvey(survey: Map<String, Any?>): Boolean =
    surveyMobileEditAllowed(
        survey["state"]?.toString(),
        survey["create_date"]?.toString(),
        survey["write_date"]?.toString(),
        survey["survey_date"]?.toString(),
    )
