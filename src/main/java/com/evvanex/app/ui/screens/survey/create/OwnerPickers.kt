/*
 * Builds the landowner picker used while creating a survey. It is a tall modal bottom sheet that
 * switches between a searchable multi-select list of the village's landowners and an inline form
 * for adding one. LandownerPickerSheet owns the switch between list and form. PickerSheet supplies
 * the sheet frame and header, OwnerList filters entries and draws PickerRow items, and
 * LandownerForm fills a LandownerDraft inside SheetForm's layout, which keeps the save footer
 * pinned. The caller owns selection and creation: the sheet only reports toggles and drafts, and a
 * create ends when the caller invokes the result callback with null or an error message.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.ui.components.form.ChoiceChipRow
import com.evvanex.app.ui.components.form.FormSubmitButton
import com.evvanex.app.ui.components.form.FormTextField
import com.evvanex.app.ui.components.form.InlineAction
import com.evvanex.app.ui.components.form.SheetHeader
import com.evvanex.app.ui.components.form.SubsectionLabel
import com.evvanex.app.ui.components.inputs.SearchField
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization

/**
 * Shared bottom-sheet frame: a header with a close action, a divider, then the caller's content in
 * a column capped at 94% of the sheet's height and padded for the keyboard and navigation bar, so
 * focused fields stay above the IME.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun PickerSheet(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full expansion instead of stopping
    // at a half-height position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.lg)
                .padding(top = AppSpacing.lg),
        ) {
            // The header's close button calls the same onDismiss as a swipe or scrim tap, so every
            // way out goes through one callback.
            SheetHeader(title, subtitle, icon, onClose = onDismiss)
            HorizontalDivider()
            Spacer(Modifier.height(AppSpacing.md))
            // Content runs in ColumnScope so OwnerList and SheetForm can use weight(1f) to take
            // the rest of this column's bounded height.
            content()
        }
    }
}

/**
 * Shared scrollable + pinned-footer frame for picker forms: scrolling fields above, a
 * divider, then Cancel + submit pinned below, so the save button stays on screen.
 */
@Composable
private fun ColumnScope.SheetForm(
    saveLabel: String,
    saving: Boolean,
    canSave: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    fields: @Composable ColumnScope.() -> Unit,
) {
    // weight(1f) gives the scrolling fields only the height left after the footer is measured, so
    // a long form scrolls instead of pushing the buttons off screen.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        fields()
        // Trailing gap keeps the last field from sitting flush against the divider when scrolled
        // to the end.
        Spacer(Modifier.height(AppSpacing.sm))
    }
    HorizontalDivider()
    Column(modifier = Modifier.padding(vertical = AppSpacing.md)) {
        // The message appears only while error is non-null; LandownerForm sets it back to null at
        // each save attempt.
        if (error != null) {
            Text(
                error,
                color = AppColors.rejected,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = AppSpacing.sm),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InlineAction(Localization.t("cancel"), Icons.Default.Close, color = AppColors.rejected, onClick = onCancel)
            FormSubmitButton(saveLabel, saving, enabled = canSave, modifier = Modifier.weight(1f), onClick = onSave)
        }
    }
}

/**
 * Landowner picker: multi-select over the village's existing landowners, with an inline
 * "add landowner" form. On a successful quick-create the sheet drops back to the select list.
 */
@Composable
fun LandownerPickerSheet(
    landowners: List<Landowner>,
    selectedIds: Set<Int>,
    onToggle: (Landowner) -> Unit,
    onCreate: (LandownerDraft, (error: String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // false shows the select list, true shows the add form; remember keeps it across
    // recompositions, but it starts over as false whenever the sheet re-enters composition.
    var showForm by remember { mutableStateOf(false) }
    PickerSheet(
        title = if (showForm) Localization.t("new_landowner") else Localization.t("select_landowners"),
        subtitle = if (showForm) Localization.t("fill_owner_details") else Localization.t("selected_count", selectedIds.size, landowners.size),
        icon = if (showForm) Icons.Default.PersonAdd else Icons.Default.Groups,
        onDismiss = onDismiss,
    ) {
        if (showForm) {
            LandownerForm(
                onCancel = { showForm = false },
                onSave = { draft, onResult ->
                    onCreate(draft) { err ->
                        if (err == null) showForm = false
                        // onResult is forwarded in both cases, so LandownerForm always clears its
                        // saving flag.
                        onResult(err)
                    }
                },
            )
        } else {
            // Entries are rebuilt on each recomposition, and each one's click lambda captures its
            // own landowner, so tapping a row toggles exactly that owner.
            OwnerList(
                addLabel = Localization.t("add_landowner"),
                emptyMessage = Localization.t("no_landowners_in_village"),
                onAdd = { showForm = true },
                entries = landowners.map { owner -> PickerEntry(owner.id, owner.name, owner.subtitle) { onToggle(owner) } },
                selectedIds = selectedIds,
            )
        }
    }
}

/** Shared select-list body: search bar + "add new" row + scrollable checkbox rows. */
@Composable
private fun ColumnScope.OwnerList(
    addLabel: String,
    emptyMessage: String,
    onAdd: () -> Unit,
    entries: List<PickerEntry>,
    selectedIds: Set<Int>,
) {
    // Search text is local to the list, so it is cleared after a trip to the form and back,
    // because OwnerList leaves composition meanwhile.
    var search by remember { mutableStateOf("") }
    // A blank query keeps every entry; otherwise an entry stays if the query is a case-insensitive
    // substring of its title or subtitle, e.g. "ram" keeps "Ramesh" and also any owner whose
    // subtitle contains "Ram".
    val shown = entries.filter {
        search.isBlank() ||
            it.title.contains(search, ignoreCase = true) ||
            it.subtitle.contains(search, ignoreCase = true)
    }
    SearchField(search, { search = it }, Localization.t("search_placeholder"))
    Spacer(Modifier.height(AppSpacing.sm))

    // The add action sits above the results and stays visible when the filter matches nothing, so
    // a missing owner can be created at once.
    InlineAction(addLabel, Icons.Default.PersonAdd, onClick = onAdd)
    Spacer(Modifier.height(AppSpacing.sm))

    // One message covers both cases: a village with no landowners and a search that filters every
    // entry out.
    if (shown.isEmpty()) {
        Text(
            emptyMessage,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = AppSpacing.lg),
        )
    } else {
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
        ) {
            // Rows are keyed by id so they keep their identity as the filter changes; ids must be
            // unique in the list, since LazyColumn rejects duplicate keys.
            items(shown, key = { it.id }) { item ->
                PickerRow(
                    title = item.title,
                    subtitle = item.subtitle,
                    selected = item.id in selectedIds,
                    onClick = item.onClick,
                )
            }
        }
    }
}

/** Checkbox-style row used by the landowner list. */
@Composable
private fun PickerRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 22dp circle filled with the primary colour and a white check when selected,
        // surfaceVariant and empty otherwise.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) AppColors.primary else MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(13.dp))
            }
        }
        Spacer(Modifier.width(AppSpacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // A blank subtitle is skipped, so those rows show the title alone.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Add-landowner form: keeps the draft, the in-flight flag and the last error in local state, and
 * recomputes validity from the draft on each recomposition.
 */
@Composable
private fun ColumnScope.LandownerForm(
    onCancel: () -> Unit,
    onSave: (LandownerDraft, (error: String?) -> Unit) -> Unit,
) {
    var draft by remember { mutableStateOf(LandownerDraft()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only the name field that matches the chosen relation counts: with FATHER and fatherName
    // "Mohan" the check passes even if spouseName is blank, and text typed into the other field
    // stays in the draft.
    val relationValid = if (draft.relationType == LandownerDraft.RelationType.FATHER) {
        draft.fatherName.isNotBlank()
    } else {
        draft.spouseName.isNotBlank()
    }
    // Save needs name, address and the relation name to be non-blank; whitespace-only input fails
    // isNotBlank. The bank fields play no part.
    val canSave = draft.name.isNotBlank() &&
        draft.address.isNotBlank() && relationValid

    SheetForm(
        saveLabel = Localization.t("save_landowner"),
        saving = saving,
        canSave = canSave,
        error = error,
        onCancel = onCancel,
        onSave = {
            saving = true
            error = null
            onSave(draft) { err ->
                saving = false
                // On success the parent has already set showForm to false, so this form is leaving
                // composition; on failure the message shows in the footer and the draft stays for
                // correction.
                error = err
            }
        },
    ) {
        FormTextField(Localization.t("landowner_name"), draft.name, { draft = draft.copy(name = it) }, required = true, leadingIcon = Icons.Default.Person)
        // Chips come from every RelationType entry; the label shows the father-name text for
        // FATHER and the husband-name text for any other entry.
        ChoiceChipRow(
            title = Localization.t("relation"),
            options = LandownerDraft.RelationType.entries.toList(),
            selected = draft.relationType,
            onSelect = { draft = draft.copy(relationType = it) },
            label = { if (it == LandownerDraft.RelationType.FATHER) Localization.t("father_name") else Localization.t("husband_name") },
        )
        // Only one relation field is shown at a time, the same one that relationValid checks.
        if (draft.relationType == LandownerDraft.RelationType.FATHER) {
            FormTextField(Localization.t("father_name"), draft.fatherName, { draft = draft.copy(fatherName = it) }, required = true, leadingIcon = Icons.Default.Groups)
        } else {
            FormTextField(Localization.t("husband_name"), draft.spouseName, { draft = draft.copy(spouseName = it) }, required = true, leadingIcon = Icons.Default.Groups)
        }
        FormTextField(Localization.t("address"), draft.address, { draft = draft.copy(address = it) }, required = true, leadingIcon = Icons.Default.Home)

        // The bank fields below are optional: none is marked required and none affects canSave.
        SubsectionLabel(Localization.t("bank_details"))
        FormTextField(Localization.t("bank_name"), draft.bankName, { draft = draft.copy(bankName = it) }, leadingIcon = Icons.Default.AccountBalance)
        FormTextField(Localization.t("account_number"), draft.accountNumber, { draft = draft.copy(accountNumber = it) }, leadingIcon = Icons.Default.Numbers, keyboardType = KeyboardType.Number)
        FormTextField(Localization.t("ifsc_code"), draft.ifscCode, { draft = draft.copy(ifscCode = it) }, leadingIcon = Icons.Default.Tag, maxLength = 11)
        FormTextField(Localization.t("account_holder_name"), draft.accountHolderName, { draft = draft.copy(accountHolderName = it) }, leadingIcon = Icons.Default.Badge)
    }
}
