/*
 * Runs one survey walk from state kept in remembered MutableState holders. The holders themselves,
 * not their values, are handed to startFieldSurvey, saveFieldSurvey and FieldSurveyFormBody, so
 * those helpers read and write the same state the screen renders. activeId is the hub: the point
 * and photo flows are rebuilt when it changes, tracking is derived from it, and the main button
 * switches between start and save on it. Starting always goes through onStart, which checks the
 * khasra and then starts directly or asks for location permission first. Saving goes through a
 * confirmation dialog and a saving flag that disables the button while the save coroutine runs.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyPhoto
import com.evvanex.app.data.fieldsurvey.FieldSurveyPoint
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.data.fieldsurvey.GeoUtils
import com.evvanex.app.location.FieldSurveyTrackingService
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The GPS walk: the active survey's track on the map and, below it, the khasra, photos and the
 * start and complete buttons. Start creates the survey and starts FieldSurveyTrackingService;
 * complete asks the service to finish, saves the survey and queues its track upload. Opening the
 * screen while a walk is recording shows that walk.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldSurveyScreen(
    preferences: AppPreferences,
    onClose: () -> Unit,
    onOpenFullList: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenMeasure: () -> Unit,
    autoStart: Boolean = false,
    initialKhasra: String = "",
    odooSurveyId: Int? = null,
    returnToCallerOnComplete: Boolean = false,
) {
    val context = LocalContext.current
    // The cast requires the application class to be EvvanexApplication; any other class throws
    // ClassCastException here.
    val app = context.applicationContext as EvvanexApplication
    val repository = app.fieldSurveyRepository
    // Remembered once, so the smoothing and map-type callbacks below all write through the same
    // preferences instance.
    val fieldPrefs = remember { FieldSurveyPreferences(context) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // remember has no key, so initialKhasra seeds the field only on first composition; a later
    // change to the parameter is not picked up.
    val khasra = remember { mutableStateOf(initialKhasra) }
    // Reads the service's current survey id once, so opening the screen during a recording shows
    // that walk; the screen does not keep following the service's value after this.
    val activeId = remember { mutableStateOf(FieldSurveyTrackingService.activeSurveyId.value) }
    // derivedStateOf turns the id into a flag, so readers of tracking recompose only when activeId
    // switches between null and non-null, not when one id replaces another.
    val tracking = remember { derivedStateOf { activeId.value != null } }
    // Null means no error row in the form body; onStart clears it before each attempt.
    val error = remember { mutableStateOf<String?>(null) }
    val detailsExpanded = remember { mutableStateOf(true) }
    // Seeded from the stored preference once; the map's toggle writes both this state and the
    // preference, so the two stay equal.
    var smoothDisplay by remember { mutableStateOf(fieldPrefs.smoothTrackDisplay) }
    var confirmComplete by remember { mutableStateOf(false) }
    // True from the moment the save is confirmed until saveFieldSurvey returns; the main button is
    // disabled for that whole time.
    var saving by remember { mutableStateOf(false) }

    // Keyed on activeId, so a new points flow is built when the survey changes; with no survey an
    // empty flow keeps the map blank. The initial empty list covers the frames before the
    // repository first emits.
    val points by remember(activeId.value) {
        activeId.value?.let { repository.observePoints(it) } ?: flowOf(emptyList<FieldSurveyPoint>())
    }.collectAsState(initial = emptyList())
    // Kept as a State object rather than a delegated value because FieldSurveyFormBody takes
    // State<List<FieldSurveyPhoto>>.
    val photos = remember(activeId.value) {
        activeId.value?.let { repository.observePhotos(it) } ?: flowOf(emptyList<FieldSurveyPhoto>())
    }.collectAsState(initial = emptyList())

    // Launched in rememberCoroutineScope, so the start work is cancelled if this screen leaves
    // composition.
    fun start() = scope.launch {
        startFieldSurvey(repository, preferences, fieldPrefs, odooSurveyId, context, khasra, activeId, error, detailsExpanded)
    }

    // The tracking service needs the location permission before it is started.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The permission result map is ignored; permission is checked again instead, and only that
        // check decides whether tracking starts.
        if (GeoLocationHelper.hasLocationPermission(context)) {
            start()
        } else {
            // The error row sits inside the collapsible form body, so the details are expanded to
            // make the hint visible.
            error.value = Localization.t("location_permission_hint")
            detailsExpanded.value = true
        }
    }

    // Order matters: a blank khasra, such as "   ", fails before any permission prompt is shown,
    // and no permission is requested for a survey that could not start.
    fun onStart() {
        if (khasra.value.isBlank()) {
            error.value = Localization.t("khasra_required")
            detailsExpanded.value = true
            return
        }
        // Clears an earlier message so that only the result of this attempt is shown.
        error.value = null
        if (GeoLocationHelper.hasLocationPermission(context)) {
            start()
        } else {
            // Both fine and coarse location are requested; which grants are enough is left to the
            // check in the launcher callback.
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    // Keyed on Unit, so this runs once per entry into composition. If a recording was already
    // active when the screen opened, autoStart does nothing; with a blank initialKhasra it only
    // shows the khasra_required error.
    LaunchedEffect(Unit) {
        if (autoStart && activeId.value == null) onStart()
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(Localization.t("field_survey")) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, Localization.t("close"))
                    }
                },
                actions = {
                    IconButton(onClick = onOpenMeasure) {
                        Icon(Icons.Default.Straighten, Localization.t("measure_tape"))
                    }
                    IconButton(onClick = onOpenFullList) {
                        Icon(Icons.AutoMirrored.Filled.List, Localization.t("field_survey_list"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The smoothing control is offered only once the track has at least 3 points; with 0
            // to 2 points it is hidden.
            FieldSurveyMap(
                points = points,
                smoothDisplay = smoothDisplay,
                showSmoothControl = points.size >= 3,
                onSmoothToggle = {
                    smoothDisplay = !smoothDisplay
                    fieldPrefs.smoothTrackDisplay = smoothDisplay
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                mapSource = fieldPrefs.mapSource,
                googleMapTypeName = fieldPrefs.googleMapType,
                onGoogleMapTypeChange = { fieldPrefs.googleMapType = it },
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = AppColors.surfaceCream,
            ) {
                Column(Modifier.padding(16.dp)) {
                    // The whole summary row toggles the details, not just the arrow icon.
                    Row(
                        Modifier.fillMaxWidth().clickable { detailsExpanded.value = !detailsExpanded.value },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Recomputed on each recomposition from the whole point list, passed to
                        // pathDistanceMeters as latitude/longitude pairs in stored order; with no
                        // survey both the count and the distance come from an empty list.
                        Text(
                            Localization.t(
                                "field_survey_path_summary",
                                points.size,
                                GeoUtils.pathDistanceMeters(points.map { it.latitude to it.longitude }),
                            ),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = AppColors.primaryDark,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            if (detailsExpanded.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                            contentDescription = null,
                            tint = AppColors.primary,
                        )
                    }
                    AnimatedVisibility(visible = detailsExpanded.value) {
                        // FieldSurveyFormBody is an extension on AnimatedVisibilityScope, so it
                        // can only be called inside this AnimatedVisibility content.
                        FieldSurveyFormBody(khasra, repository, initialKhasra, tracking, error, activeId, photos)
                    }
                    Spacer(Modifier.height(12.dp))
                    // While tracking, the button opens the confirmation dialog and never saves
                    // directly; otherwise it runs the same onStart path as autoStart.
                    Button(
                        onClick = { if (tracking.value) confirmComplete = true else onStart() },
                        enabled = !saving,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (tracking.value) AppColors.approved else AppColors.primary,
                        ),
                    ) {
                        Text(Localization.t(if (tracking.value) "save_field_survey" else "start_tracking"))
                    }
                }
            }
        }
    }

    if (confirmComplete) {
        // confirmComplete is cleared before saving is set and the coroutine starts, so the dialog
        // closes at once while the disabled button shows that the save is in progress.
        AlertDialog(
            onDismissRequest = { confirmComplete = false },
            title = { Text(Localization.t("complete_field_survey_confirm_title")) },
            text = { Text(Localization.t("complete_field_survey_confirm_message")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmComplete = false
                    saving = true
                    scope.launch {
                        saveFieldSurvey(
                            repository, context, snackbar, returnToCallerOnComplete, onClose, onOpenDetail,
                            activeId, khasra, app, error,
                        )
                        // Runs only after saveFieldSurvey returns, which re-enables the main
                        // button.
                        saving = false
                    }
                }) { Text(Localization.t("save")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmComplete = false }) { Text(Localization.t("button_cancel")) }
            },
        )
    }
}
