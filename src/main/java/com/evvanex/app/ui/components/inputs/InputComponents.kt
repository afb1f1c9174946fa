/*
 * Reusable Compose input widgets: a themed dropdown picker, a search box, a one-time-code entry
 * row and a status filter chip. Each one is stateless toward its caller. Values come in as
 * parameters and changes go out through callbacks. The only internal state is the dropdown's open
 * flag. Colours come from ordered `when` chains over the flags `enabled`, `isDark`, `elevated` and
 * `borderless`, and the first matching branch decides each colour.
 */
package com.evvanex.app.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.domain.model.SelectOption
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing

/**
 * Shows the option whose id equals `selectedId`, or `hint` when none matches. Picking an item
 * reports the whole `SelectOption` through `onSelected`. The caller must feed the new id back in,
 * because the field never stores the choice itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilterDropdownField(
    label: String,
    icon: ImageVector,
    selectedId: String?,
    hint: String,
    options: List<SelectOption>,
    enabled: Boolean = true,
    isDark: Boolean = false,
    elevated: Boolean = false,
    borderless: Boolean = false,
    modifier: Modifier = Modifier,
    onSelected: (SelectOption) -> Unit,
) {
    // Kept inside this composable and remembered across recompositions, so callers cannot open or
    // close the menu directly.
    var expanded by remember { mutableStateOf(false) }
    // A null `selectedId`, or an id missing from `options`, yields null and the hint is shown. If
    // ids repeat, the first match wins.
    val selectedOption = options.firstOrNull { it.id == selectedId }
    // Branch order sets priority: `elevated` beats `borderless`, and disabled is checked before
    // dark. For example, a disabled dark field gets white at 0.08 alpha, not the primaryLight
    // border.
    val borderColor = when {
        elevated -> Color.White.copy(alpha = 0.9f)
        borderless -> Color.Transparent
        !enabled && isDark -> Color.White.copy(alpha = 0.08f)
        !enabled -> AppColors.primary.copy(alpha = 0.12f)
        isDark -> AppColors.primaryLight.copy(alpha = 0.35f)
        else -> AppColors.primary.copy(alpha = 0.28f)
    }
    // `elevated` is tested first, so an elevated field stays white-based even in dark mode. A
    // disabled elevated field drops to 0.72 alpha. `borderless` only changes the result for an
    // enabled dark field (0.10 instead of 0.08).
    val containerColor = when {
        elevated && !enabled -> Color.White.copy(alpha = 0.72f)
        elevated -> Color.White
        !enabled && isDark -> Color.White.copy(alpha = 0.04f)
        !enabled -> AppColors.sand.copy(alpha = 0.55f)
        borderless && isDark -> Color.White.copy(alpha = 0.10f)
        isDark -> Color.White.copy(alpha = 0.08f)
        else -> AppColors.sand
    }
    // The colour depends on whether a real selection exists, so the hint text is rendered fainter
    // than a chosen value in every mode.
    val valueTextColor = when {
        elevated && selectedOption != null -> AppColors.primaryDark
        elevated -> Color(0xFF8A7464)
        isDark && selectedOption != null -> Color.White
        isDark -> Color.White.copy(alpha = 0.45f)
        selectedOption != null -> AppColors.lightText
        else -> AppColors.lightText.copy(alpha = 0.50f)
    }
    val labelTextColor = when {
        elevated -> AppColors.primary
        isDark -> Color.White.copy(alpha = 0.55f)
        else -> AppColors.primary
    }
    // When disabled, the tint reuses `valueTextColor` but `copy` replaces its alpha rather than
    // multiplying it. For example, a light field with no selection goes from lightText at 0.50 to
    // lightText at 0.40.
    val iconTintColor = when {
        !enabled -> valueTextColor.copy(alpha = 0.40f)
        elevated -> AppColors.primary
        isDark -> AppColors.primaryLight
        else -> AppColors.primary
    }
    // The toggle is ignored while `enabled` is false, so a disabled field cannot be opened by
    // tapping.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = !expanded },
        modifier = modifier,
    ) {
        // `menuAnchor` is what lets `ExposedDropdownMenuBox` position the menu under this row and
        // route taps to `onExpandedChange`. The clip shape is chosen to match the border shape
        // below so the edges line up.
        Row(
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
                .height(if (elevated) 48.dp else 50.dp)
                .clip(if (elevated) AppShapes.cardSmall else AppShapes.field)
                .background(containerColor)
                .then(
                    when {
                        // Elevated fields use their own faint primary outline instead of
                        // `borderColor`, drawn with `cardSmall` to match the clip.
                        elevated -> Modifier.border(1.dp, AppColors.primary.copy(alpha = 0.12f), AppShapes.cardSmall)
                        // Borderless adds no border modifier at all.
                        borderless -> Modifier
                        else -> Modifier.border(1.dp, borderColor, AppShapes.field)
                    },
                )
                .padding(horizontal = AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = iconTintColor,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = AppSpacing.sm),
            ) {
                // Label is upper-cased at render time, so callers pass it in normal case.
                Text(
                    text = label.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = labelTextColor,
                    maxLines = 1,
                    fontWeight = FontWeight.Bold,
                )
                // Falls back to `hint` whenever `selectedOption` is null and ellipsizes long
                // labels to one line.
                Text(
                    text = selectedOption?.dropdownLabel ?: hint,
                    style = MaterialTheme.typography.titleSmall,
                    color = valueTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The chevron tint follows the value text (at 0.60 alpha) except on elevated fields,
            // which use a fixed primary tint.
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (elevated) AppColors.primary.copy(alpha = 0.55f) else valueTextColor.copy(alpha = 0.60f),
            )
        }
        // `exposedDropdownSize(true)` makes the menu match the anchor row's width.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.exposedDropdownSize(true),
            containerColor = when {
                elevated -> Color.White
                isDark -> Color(0xFF2A1C12)
                else -> AppColors.sand
            },
        ) {
            // Every option becomes one item, and the current one is bolded by comparing ids.
            // Clicking reports the option, even if it is already selected, and then closes the
            // menu.
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = option.dropdownLabel,
                            color = when {
                                elevated -> AppColors.primaryDark
                                isDark -> Color.White
                                else -> AppColors.lightText
                            },
                            fontWeight = if (option.id == selectedId) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        onSelected(option)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * A single-line pill-shaped search box. The text lives with the caller and is passed back through
 * `onValueChange`.
 */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isDark: Boolean = false,
) {
    // Text, placeholder and container colours switch together on `isDark`, and the same values
    // feed both the focused and unfocused slots, so focus only changes the border, cursor and
    // icons.
    val textColor = if (isDark) AppColors.darkTextPrimary else Color(0xFF1E293B)
    val placeholderColor = if (isDark) Color(0xFFB9A694) else Color(0xFF6B7280)
    val containerColor = if (isDark) Color(0xFF2A1C12) else Color.White
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = {
            Text(
                text = placeholder,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = placeholderColor,
            )
        },
        leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // The clear button only exists while the text is non-empty. It clears by sending
                // an empty string through the same callback used for typing.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = placeholderColor)
                }
            }
        },
        singleLine = true,
        shape = AppShapes.pill,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textColor,
            unfocusedTextColor = textColor,
            focusedPlaceholderColor = placeholderColor,
            unfocusedPlaceholderColor = placeholderColor,
            focusedContainerColor = containerColor,
            unfocusedContainerColor = containerColor,
            disabledContainerColor = containerColor,
            focusedBorderColor = if (isDark) AppColors.primaryLight else AppColors.primary,
            unfocusedBorderColor = if (isDark) Color(0xFF4A3424) else Color.White.copy(alpha = 0.55f),
            cursorColor = if (isDark) AppColors.primaryLight else AppColors.primary,
            focusedLeadingIconColor = if (isDark) AppColors.primaryLight else AppColors.primary,
            unfocusedLeadingIconColor = if (isDark) AppColors.primaryLight else AppColors.primary,
        ),
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            fontWeight = FontWeight.Medium,
            color = textColor,
        ),
    )
}

/**
 * One-time-code entry of `length` digit boxes backed by a single text field. `otp` is the source
 * of truth, and every box is redrawn from it.
 */
@Composable
fun OtpInputRow(
    otp: String,
    onOtpChanged: (String) -> Unit,
    length: Int = 4,
) {
    // The visible UI comes entirely from `decorationBox`, which draws the boxes from `otp`.
    // `NumberPassword` requests a digit keyboard.
    BasicTextField(
        value = otp,
        onValueChange = { newValue ->
            if (newValue.length <= length) {
                // The length check runs on the raw input before non-digits are filtered out. With
                // `length` 4, "12a4" passes and is reported as "124", while a five-character paste
                // such as "1234a" is dropped entirely and `otp` stays unchanged.
                onOtpChanged(newValue.filter { it.isDigit() })
            }
        },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        cursorBrush = SolidColor(AppColors.accent),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.md, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // Positions past the end of `otp` get an empty string, so unfilled boxes render
                // blank.
                repeat(length) { index ->
                    val char = otp.getOrNull(index)?.toString() ?: ""
                    // The highlighted box is the next empty slot. For example, with `otp` "12" the
                    // box at index 2 is highlighted, and once all 4 digits are entered no index
                    // equals 4, so no box is highlighted.
                    val isFocused = otp.length == index
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFF8FAFC))
                            .border(
                                width = if (isFocused) 2.dp else 1.dp,
                                color = if (isFocused) AppColors.accent else Color(0xFFE2E8F0),
                                shape = RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = char,
                            style = MaterialTheme.typography.headlineMedium,
                            color = AppColors.primary,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A pill chip whose selected state is filled with the caller-supplied `color` and white text.
 * Toggling is left entirely to `onClick` and the caller's `selected` value.
 */
@Composable
fun StatusFilterChip(
    label: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    isDark: Boolean = false,
) {
    // The `Text` sets its own colour, so the label colour shown comes from that expression rather
    // than from `labelColor` or `selectedLabelColor`. A selected chip drops its outline by using a
    // transparent border.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = label,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                fontSize = 13.sp,
                color = if (selected) Color.White else if (isDark) AppColors.darkTextPrimary else Color.White.copy(alpha = 0.95f),
                softWrap = false,
                maxLines = 1,
            )
        },
        shape = AppShapes.pill,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = if (isDark) Color(0xFF2A1C12) else Color.White.copy(alpha = 0.16f),
            labelColor = if (isDark) AppColors.darkTextPrimary else Color.White.copy(alpha = 0.95f),
            selectedContainerColor = color,
            selectedLabelColor = Color.White,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = if (isDark) Color(0xFF4A3424) else Color.White.copy(alpha = 0.42f),
            selectedBorderColor = Color.Transparent,
        ),
    )
}
