/*
 * Shows the choices for one tree category and stores the picked tree in the caller's selectedTree
 * state, which the caller owns and reads back. An empty list shows a grey notice. Otherwise the
 * choices appear as a dropdown when the caller asks for one and useDropdownForOptions accepts the
 * count, and as a wrapping row of chips in every other case. Both pickers write into the same
 * state, so a choice made in either shows up the same way.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.ui.components.form.FormDropdownRow
import com.evvanex.app.ui.components.form.useDropdownForOptions
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.util.Localization

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun TreeChipsContent(
    candidates: List<TreeMaster>,
    preferDropdown: Boolean,
    selectedTree: MutableState<TreeMaster?>,
) {
    // Branches are checked in order, so an empty list shows the notice even when preferDropdown is
    // true.
    when {
        candidates.isEmpty() -> Text(
            text = "No trees available in this category",
            modifier = Modifier.padding(12.dp),
            color = Color(0xFF9E9E9E),
            fontSize = 13.sp,
        )
        // Because && short-circuits, useDropdownForOptions is called only when preferDropdown is
        // true.
        preferDropdown && useDropdownForOptions(candidates.size) -> {
            FormDropdownRow(
                label = "",
                options = candidates,
                selected = selectedTree.value,
                onSelect = { selectedTree.value = it },
                labelOf = { it.name },
                placeholder = Localization.t("select_tree"),
            )
        }
        else -> androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip counts as selected when its id equals the stored tree's id. If nothing is
            // stored yet (null), no chip is selected.
            candidates.forEach { item ->
                val isSel = selectedTree.value?.id == item.id
                // Keying remember on item keeps the same click lambda across recompositions.
                // Clicking a chip that is already selected stores the same tree again instead of
                // clearing it.
                val onToggle =
                    remember(item) { { selectedTree.value = item } }
                TreeChip(
                    label = item.name,
                    selected = isSel,
                    onToggle = onToggle,
                )
            }
        }
    }

}

/** One tree choice; the selected one is filled with the primary colour. */
@Composable
private fun TreeChip(label: String, selected: Boolean, onToggle: () -> Unit) {
    // Clicks are passed straight to onToggle, and the chip's filled look comes only from the
    // selected flag.
    FilterChip(
        selected = selected,
        onClick = onToggle,
        label = { Text(label) },
        shape = AppShapes.pill,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = AppColors.primary,
            selectedLabelColor = Color.White,
        ),
    )
}
