/*
 * Provides form controls for picking one value from a list: an anchored dropdown menu, a switch
 * between dropdown and inline choices based on option count, a read-only field that forwards taps,
 * and a searchable modal bottom sheet. The generic pickers take the options plus labelOf and
 * report choices through onSelect without storing the selection themselves, so the caller holds
 * the selected value and passes it back in. FormDropdownRow and ChoiceOrDropdownRow share the
 * useDropdownForOptions test, so both treat "many options" the same way. Error text under a field
 * animates in and out as error switches between null and non-null.
 */
package com.evvanex.app.ui.components.form

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.evvanex.app.ui.components.inputs.SearchField
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization

/**
 * Counts above this value count as many; exactly 4 options is still treated as few.
 */
private const val DROPDOWN_THRESHOLD = 4

/**
 * Strict comparison: 5 gives true, while 4, 0 or a negative count gives false.
 */
fun useDropdownForOptions(count: Int): Boolean = count > DROPDOWN_THRESHOLD

/**
 * Renders a read-only text field as the anchor of an exposed dropdown menu; the shown text is
 * recomputed from selected on each recomposition, so it only changes once the caller passes back
 * the value given to onSelect.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun <T> FormDropdownRow(
    label: String,
    options: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    labelOf: (T) -> String,
    modifier: Modifier = Modifier,
    required: Boolean = false,
    error: String? = null,
    placeholder: String = "",
) {
    // Open state lives only here, so callers cannot open or close the menu.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        // A blank label drops the label row entirely, unlike FormPickerField.
        if (label.isNotBlank()) {
            FieldLabel(label, required)
        }
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
        ) {
            // A null selection becomes an empty string so the placeholder shows; onValueChange is
            // a no-op because typing is blocked and menuAnchor ties the menu position to this
            // field.
            OutlinedTextField(
                value = selected?.let(labelOf).orEmpty(),
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                shape = AppShapes.field,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = AppColors.primary,
                    focusedBorderColor = AppColors.primary,
                ),
            )
            // exposedDropdownSize(true) makes the menu match the anchor field's width.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.exposedDropdownSize(true),
            ) {
                // All options are composed at once in list order; picking one reports it and
                // closes the menu even when it equals the current selection.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(labelOf(option)) },
                        onClick = {
                            onSelect(option)
                            expanded = false
                        },
                    )
                }
            }
        }
        // Any non-null error, including an empty string, keeps this visible; orEmpty lets the text
        // keep rendering during the exit animation after error turns null.
        AnimatedVisibility(visible = error != null) {
            Text(
                text = error.orEmpty(),
                modifier = Modifier.padding(top = AppSpacing.xs),
                color = AppColors.rejected,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Inline choices; a dropdown when preferred and there are many options. */
@Composable
fun <T> ChoiceOrDropdownRow(
    label: String,
    options: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    labelOf: (T) -> String,
    modifier: Modifier = Modifier,
    required: Boolean = false,
    error: String? = null,
    singleRow: Boolean = false,
    placeholder: String = "",
    preferDropdown: Boolean = false,
) {
    // The dropdown needs both conditions: preferDropdown with 3 options stays inline, and 10
    // options without preferDropdown also stay inline; placeholder is only forwarded on the
    // dropdown path.
    when {
        // Both branches pass the same label, selection and error, so switching layout does not
        // lose the caller's state.
        preferDropdown && useDropdownForOptions(options.size) ->
            FormDropdownRow(
                label = label,
                options = options,
                selected = selected,
                onSelect = onSelect,
                labelOf = labelOf,
                modifier = modifier,
                required = required,
                error = error,
                placeholder = placeholder,
            )
        else ->
            InlineChoiceRow(
                label = label,
                options = options,
                selected = selected,
                onSelect = onSelect,
                labelOf = labelOf,
                modifier = modifier,
                required = required,
                error = error,
                singleRow = singleRow && !useDropdownForOptions(options.size),
            )
    }
}

/**
 * Displays a value and placeholder but opens nothing itself; onClick is where the caller shows a
 * picker such as SearchPickerSheet, and required defaults to true here unlike the other rows.
 */
@Composable
fun FormPickerField(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = true,
    error: String? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The label is always drawn, even when blank.
        FieldLabel(label, required)
        // The text field inside is disabled, so taps land on this clickable Box instead.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
        ) {
            // Disabled colors are restyled so the field looks active, with a tinted container and
            // primary-colored arrow, instead of greyed out.
            OutlinedTextField(
                value = value,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium) },
                trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
                shape = AppShapes.field,
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    disabledBorderColor = MaterialTheme.colorScheme.outline,
                    disabledTrailingIconColor = AppColors.primary,
                    disabledPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
        AnimatedVisibility(visible = error != null) {
            Text(
                text = error.orEmpty(),
                modifier = Modifier.padding(top = AppSpacing.xs),
                color = AppColors.rejected,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Searchable bottom-sheet picker. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun <T> SearchPickerSheet(
    title: String,
    subtitle: String,
    icon: ImageVector,
    options: List<T>,
    keyOf: (T) -> Any,
    labelOf: (T) -> String,
    queryMatch: (T, String) -> Boolean,
    emptyText: String,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit,
) {
    // The query starts empty whenever the sheet enters composition, so reopening clears the
    // previous search.
    var query by remember { mutableStateOf("") }
    // Recomputed only when options or query change; the query is trimmed first, so "  ab " calls
    // queryMatch(option, "ab") and a blank query returns the full list unfiltered.
    val filtered = remember(options, query) {
        val q = query.trim()
        if (q.isEmpty()) options else options.filter { queryMatch(it, q) }
    }

    // skipPartiallyExpanded opens the sheet straight to full height; a swipe or outside tap calls
    // onDismiss, and the caller must then stop composing the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Height is capped at 92% of the available space; imePadding keeps the search field and
        // list above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.lg)
                .padding(top = AppSpacing.lg),
        ) {
            SheetHeader(title, subtitle, icon, onDismiss)
            HorizontalDivider()
            Spacer(Modifier.height(AppSpacing.md))
            SearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = Localization.t("search"),
            )
            Spacer(Modifier.height(AppSpacing.sm))
            // The same message covers both an empty options list and a query that matches nothing.
            if (filtered.isEmpty()) {
                Text(
                    text = emptyText,
                    modifier = Modifier.padding(AppSpacing.md),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Keys from keyOf must be unique within the filtered list, since duplicate
                    // LazyColumn keys throw; choosing a row only calls onSelect, so the sheet
                    // stays open unless the caller closes it.
                    items(filtered, key = { keyOf(it) }) { option ->
                        Text(
                            text = labelOf(option),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(option) }
                                .padding(AppSpacing.md),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}
