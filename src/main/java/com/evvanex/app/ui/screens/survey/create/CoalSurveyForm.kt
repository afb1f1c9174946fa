package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.ui.components.feedback.LoadingState
import com.evvanex.app.ui.components.form.ChoiceOrDropdownRow
import com.evvanex.app.ui.components.form.FormPickerField
import com.evvanex.app.ui.components.form.FormSection
import com.evvanex.app.ui.components.form.FormSubmitButton
import com.evvanex.app.ui.components.form.FormTextField
import com.evvanex.app.ui.components.form.InlineAction
import com.evvanex.app.ui.components.form.SearchPickerSheet
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.viewmodel.CoalCreateSurveyUiState
import com.evvanex.app.ui.viewmodel.CoalCreateSurveyViewModel
import com.evvanex.app.ui.viewmodel.CoalCreateSurveyViewModelFactory
import com.evvanex.app.ui.viewmodel.CoalHouseLine
import com.evvanex.app.ui.viewmodel.toPlain
import com.evvanex.app.util.Localization

/**
 * The coal project's Measuring Book form: khasra and landowner come from Form 6, the surveyor adds
 * the landowner's and house owner's details and the house lines, saved as the khasra's MB record.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CoalSurveyForm(preferences: AppPreferences, onNavigateUp: () -> Unit) {
    val viewModel: CoalCreateSurveyViewModel = viewModel(factory = CoalCreateSurveyViewModelFactory(preferences))
    LaunchedEffect(viewModel) {
        if (viewModel.uiState.value.isLoading) viewModel.load()
    }
    val state by viewModel.uiState.collectAsState()
    var showKhasraPicker by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localization.t("measuring_book")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Localization.t("back"))
                    }
                },
            )
        },
    ) { padding ->
        if (state.isLoading) {
            LoadingState(modifier = Modifier.padding(padding).fillMaxSize(), tint = AppColors.primary)
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(AppSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.lg),
        ) {
            HintText(Localization.t("coal_mb_hint"))
            HintText(listOf(state.projectName, state.villageName).filter { it.isNotBlank() }.joinToString(" · "))
            FormSection(stepIndex = 1, title = Localization.t("khasra_form6"), icon = Icons.Default.Tag) {
                FormPickerField(
                    label = Localization.t("khasra_form6"),
                    value = state.selectedKhasra?.pickerLabel.orEmpty(),
                    placeholder = Localization.t("select_khasra_form6"),
                    onClick = { showKhasraPicker = true },
                )
                if (state.khasras.isEmpty()) HintText(Localization.t("no_form6_khasras"))
            }
            if (state.selectedKhasraId != null) {
                LandownerBlock(state, viewModel)
                HouseOwnerBlock(state, viewModel)
                HouseLinesBlock(state, viewModel)
            }
            ErrorText(state.submitError)
            FormSubmitButton(
                text = Localization.t("save_mb_details"),
                loading = state.isSubmitting,
                modifier = Modifier.fillMaxWidth(),
                onClick = { viewModel.submit(onSaved = onNavigateUp) },
            )
        }
    }
    if (showKhasraPicker) {
        SearchPickerSheet(
            title = Localization.t("select_khasra_form6"),
            subtitle = state.villageName,
            icon = Icons.Default.Tag,
            options = state.khasras,
            keyOf = { it.id },
            labelOf = { it.pickerLabel },
            queryMatch = { option, query ->
                option.khasraNumber.contains(query, ignoreCase = true) ||
                    option.landownerName.contains(query, ignoreCase = true)
            },
            emptyText = Localization.t("no_form6_khasras"),
            onDismiss = { showKhasraPicker = false },
            onSelect = {
                showKhasraPicker = false
                viewModel.selectKhasra(it.id)
            },
        )
    }
}

@Composable
private fun LandownerBlock(state: CoalCreateSurveyUiState, viewModel: CoalCreateSurveyViewModel) {
    FormSection(stepIndex = 2, title = Localization.t("landowner_form6"), icon = Icons.Default.Person) {
        Text(state.landownerName, style = MaterialTheme.typography.titleSmall)
        if (state.landownerRakba.isNotBlank()) HintText("${Localization.t("rakba")}: ${state.landownerRakba}")
        FormTextField(Localization.t("aadhar_number"), state.landownerAadhar, viewModel::onLandownerAadhar, keyboardType = KeyboardType.Number)
        FormTextField(Localization.t("caste"), state.landownerCaste, viewModel::onLandownerCaste)
        FormTextField(Localization.t("dob"), state.landownerDob, viewModel::onLandownerDob)
    }
}

@Composable
private fun HouseOwnerBlock(state: CoalCreateSurveyUiState, viewModel: CoalCreateSurveyViewModel) {
    FormSection(stepIndex = 3, title = Localization.t("house_owner"), icon = Icons.Default.Home) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localization.t("same_as_landowner"), modifier = Modifier.weight(1f))
            Switch(checked = state.sameAsLandowner, onCheckedChange = viewModel::onSameAsLandowner)
        }
        FormTextField(Localization.t("house_number"), state.houseNumber, viewModel::onHouseNumber)
        FormTextField(Localization.t("mohalla"), state.mohalla, viewModel::onMohalla)
        // Name, father and relation only when the house owner is someone else; the payload sends
        // them only then.
        if (!state.sameAsLandowner) {
            FormTextField(Localization.t("house_owner_name"), state.houseOwnerName, viewModel::onHouseOwnerName)
            FormTextField(Localization.t("father_name"), state.houseOwnerFather, viewModel::onHouseOwnerFather)
            FormTextField(Localization.t("relation_to_landowner"), state.houseOwnerRelation, viewModel::onHouseOwnerRelation)
            FormTextField(Localization.t("aadhar_number"), state.houseOwnerAadhar, viewModel::onHouseOwnerAadhar, keyboardType = KeyboardType.Number)
            FormTextField(Localization.t("caste"), state.houseOwnerCaste, viewModel::onHouseOwnerCaste)
            FormTextField(Localization.t("dob"), state.houseOwnerDob, viewModel::onHouseOwnerDob)
        }
        FormTextField(Localization.t("mobile_number"), state.houseOwnerPhone, viewModel::onHouseOwnerPhone, keyboardType = KeyboardType.Phone)
    }
}

@Composable
private fun HouseLinesBlock(state: CoalCreateSurveyUiState, viewModel: CoalCreateSurveyViewModel) {
    FormSection(stepIndex = 4, title = Localization.t("house_wells_a"), icon = Icons.Default.Home) {
        HintText(Localization.t("house_line_hint"))
        if (state.houseDetails.isEmpty()) HintText(Localization.t("no_house_details"))
        state.houseLines.forEachIndexed { index, line ->
            HouseLineEditor(index, line, state, viewModel)
        }
        InlineAction(Localization.t("add_house_well_line"), Icons.Default.Add, onClick = viewModel::addHouseLine)
        Text(
            Localization.t("total_of_houses", state.housesTotal.toPlain()),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun HouseLineEditor(
    index: Int,
    line: CoalHouseLine,
    state: CoalCreateSurveyUiState,
    viewModel: CoalCreateSurveyViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}.", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { viewModel.removeHouseLine(line.localId) }) {
                Icon(Icons.Default.Delete, contentDescription = Localization.t("remove"), tint = AppColors.rejected)
            }
        }
        ChoiceOrDropdownRow(
            label = Localization.t("house_detail"),
            options = state.houseDetails,
            selected = state.houseDetails.firstOrNull { it.id == line.detailId },
            onSelect = { viewModel.onLineDetail(line.localId, it.id) },
            labelOf = { it.displayName },
            placeholder = Localization.t("select_house_detail"),
            preferDropdown = true,
        )
        FormTextField(Localization.t("length_ft"), line.lengthFt, { viewModel.onLineLength(line.localId, it) }, keyboardType = KeyboardType.Decimal)
        FormTextField(Localization.t("width_ft"), line.widthFt, { viewModel.onLineWidth(line.localId, it) }, keyboardType = KeyboardType.Decimal)
        FormTextField(Localization.t("area_sqft"), line.areaSqft, { viewModel.onLineArea(line.localId, it) }, keyboardType = KeyboardType.Decimal)
        FormTextField(Localization.t("rate_per_sqft"), line.ratePerSqft, { viewModel.onLineRate(line.localId, it) }, keyboardType = KeyboardType.Decimal)
        HintText("${Localization.t("amount")}: ${line.amount.toPlain()}")
    }
}
