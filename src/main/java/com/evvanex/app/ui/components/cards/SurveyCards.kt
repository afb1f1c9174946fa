/*
 * Compose cards for a dashboard: a clickable stat tile that shows a count beside an icon, and a
 * survey list card. The survey card works out a status colour and label from the survey's raw
 * state and its pending-sync flag, then lays out plot details, count chips and action buttons.
 * Both cards use one layout: a Row sized to IntrinsicSize.Min so a 3dp gradient strip on the left
 * can stretch to the card's full height. Three private helpers draw the status badge, the count
 * chips and the small icon buttons. The badge picks its text colour from the exact fallback label
 * and colour the card passes in, so those values must change together.
 */
package com.evvanex.app.ui.components.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forest
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.model.SurveyStatus
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.cardSubtitleColor
import com.evvanex.app.ui.theme.cardTitleColor
import com.evvanex.app.ui.theme.glassBorderColor
import com.evvanex.app.ui.theme.glassColor
import com.evvanex.app.util.Localization
import java.util.Locale

/**
 * Stat tile meant to sit in a Row, as its RowScope receiver shows; the caller sets its width
 * through modifier, for example a weight. The whole surface is one tap target, and enabled = false
 * leaves it drawn as usual but ignores taps.
 */
@Composable
fun RowScope.DashboardStatCard(
    title: String,
    value: Int,
    color: Color,
    icon: ImageVector,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Colours come from the isDark argument rather than the current MaterialTheme, so the caller
    // must pass the same flag to every card to keep them consistent.
    val glassBg = glassColor(isDark)
    // In light mode the border is the accent colour at 18% alpha with a 1dp shadow; in dark mode
    // it uses the shared glass border and no shadow.
    Surface(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = AppShapes.cardSmall,
        color = glassBg,
        border = BorderStroke(
            1.dp,
            if (isDark) glassBorderColor(isDark) else color.copy(alpha = 0.18f)
        ),
        tonalElevation = 0.dp,
        shadowElevation = if (isDark) 0.dp else 1.dp
    ) {
        // IntrinsicSize.Min makes the row exactly as tall as its tallest child, which gives the
        // strip's fillMaxHeight a finite height to fill; without it the strip would have no height
        // bound.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            // Accent strip fades from the full colour at the top to 45% alpha at the bottom.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            listOf(color, color.copy(alpha = 0.45f))
                        )
                    )
            )
            // Takes the width left after the 3dp strip, so the padding and content never overlap
            // it.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
            // Icon tile fill is the accent at 22% alpha in dark mode and 12% in light mode, so the
            // icon stays readable on both glass backgrounds.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                        .background(color.copy(alpha = if (isDark) 0.22f else 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = color
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column {
                // The count prints as a plain integer with no grouping, for example 1250 shows as
                // "1250". Dark mode uses the primary text colour instead of the accent.
                Text(
                        value.toString(),
                        color = if (isDark) AppColors.darkTextPrimary else color,
                        fontWeight = FontWeight.Black,
                        fontSize = 20.sp,
                        lineHeight = 22.sp
                )
                // Title is cut to one line with an ellipsis, so a long label never makes the tile
                // taller.
                Text(
                    title,
                        color = cardSubtitleColor(isDark),
                    fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
                }
            }
        }
    }
}

/**
 * Survey list card. Tapping the header row or the trailing chevron calls onClick; each action icon
 * calls its own callback. onEdit and onAddPhoto default to no-ops, while onClone and onDelete must
 * be given.
 */
@Composable
fun PremiumSurveyCard(
    survey: SurveyListItem,
    isDark: Boolean,
    onClick: () -> Unit,
    onClone: () -> Unit,
    onEdit: () -> Unit = {},
    onAddPhoto: () -> Unit = {},
    onDelete: () -> Unit
) {
    // A null state becomes "" and surrounding spaces are removed, so " approved " and "APPROVED"
    // both reach the case-insensitive checks below as matches.
    val state = survey.state?.trim().orEmpty()
    // A blank state is passed as null rather than "", which leaves fromRaw to choose its own
    // fallback.
    val resolvedStatus =
        SurveyStatus.fromRaw(state.ifBlank { null })
    // Order matters: the pending-sync cases come first, so an unsynced draft never shows its
    // server state colour. Example: isPendingSync with state "sync_failed" gives the rejected
    // colour; isPendingSync with "approved" gives amber.
    val statusColor = when {
        survey.isPendingSync && state.equals("sync_failed", true) -> AppColors.rejected
        survey.isPendingSync -> Color(0xFFF59E0B)
        state.equals("approved", true) -> AppColors.approved
        state.equals("rejected", true) -> AppColors.rejected
        state.equals("submitted", true) || state.equals("pending", true) -> AppColors.submitted
        else -> Color(0xFF64748B)
    }
    // Uses the enum's label only when fromRaw really matched the raw text. Otherwise the raw state
    // is shown with its first letter capitalised, for example "on_hold" becomes "On_hold". A blank
    // state gives "Draft", a string StatusBadge checks for.
    val statusLabel = when {
        survey.isPendingSync && state.equals("sync_failed", true) -> Localization.t("sync_failed")
        survey.isPendingSync -> Localization.t("pending_sync")
        state.isNotBlank() && resolvedStatus != SurveyStatus.ALL &&
            resolvedStatus.apiValue.equals(state, ignoreCase = true) -> resolvedStatus.label
        state.isNotBlank() -> state.replaceFirstChar { it.uppercase() }
        else -> "Draft"
    }

    // Light mode uses plain white instead of the glass colour, together with a faint primary
    // border.
    val glassBg = if (isDark) glassColor(isDark) else Color.White
    val glassBorder = if (isDark) glassBorderColor(isDark) else AppColors.primary.copy(alpha = 0.12f)
    val titleColor = cardTitleColor(isDark)
    val subtitleColor = cardSubtitleColor(isDark)
    // Blank or missing khasra number and area both show an em dash instead of empty text.
    val khasraNum = survey.khasraNumber?.takeIf { it.isNotBlank() } ?: "—"
    val area = survey.totalArea?.takeIf { it.isNotBlank() } ?: "—"
    // A pending offline draft keeps edit (retry its upload) and delete (discard it).
    val canEdit = survey.canEditFromApp() || survey.isPendingSync
    // Unlike edit and delete, the photo action is not enabled for pending offline drafts.
    val canPhoto = survey.canAddPhotoFromApp()
    val canDelete = survey.canDeleteFromApp() || survey.isPendingSync

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = glassBg,
        border = BorderStroke(1.dp, glassBorder),
        tonalElevation = 0.dp,
        shadowElevation = if (isDark) 0.dp else 2.dp
    ) {
        // Same intrinsic-height row as the stat tile, so the status strip spans both inner rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            // The strip repeats the status colour, fading to 35% alpha.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            listOf(statusColor, statusColor.copy(alpha = 0.35f))
                        )
                    )
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 8.dp, top = 8.dp, bottom = 6.dp)
            ) {
                // Plot: khasra / area + status (tap opens details)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Weight 1f lets the text column shrink and ellipsize, so the status badge
                    // keeps its full width.
                    Column(Modifier.weight(1f)) {
                        Text(
                            khasraNum,
                            color = titleColor,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Area is shown as given followed by the localized unit, so a missing
                            // area reads as the em dash plus the unit.
                            Text(
                                "$area ${Localization.t("hectare")}",
                                color = AppColors.primaryAccent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            Text(
                                " · ",
                                color = subtitleColor,
                                fontSize = 11.sp
                            )
                            Icon(
                                Icons.Default.CalendarMonth,
                                contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                tint = subtitleColor
                            )
                            // The date string is shown as stored, with no parsing or formatting;
                            // null shows "N/A".
                            Text(
                                survey.surveyDate ?: "N/A",
                                color = subtitleColor,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(start = 2.dp),
                                maxLines = 1
                            )
                        }
                    }
                    StatusBadge(statusLabel, statusColor, isDark)
                }

                // Meta counts + actions
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Count chips take the leftover width, and the action icons after them keep
                    // their own size.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each count is turned into a string with no limit, so a large value
                        // widens its chip and leaves less room for the others.
                        MetaChip(Icons.Default.People, "${survey.landownersCount}", Color(0xFF3B82F6))
                        MetaChip(Icons.Default.Forest, "${survey.treeCount}", Color(0xFF22C55E))
                        MetaChip(Icons.Default.HomeWork, "${survey.assetCount}", Color(0xFFF59E0B))
                        MetaChip(Icons.Default.PhotoLibrary, "${survey.imagesCount}", Color(0xFFA855F7))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        // For a pending draft the same onEdit callback is shown as a refresh icon
                        // with a retry label, so the callback must handle both editing and
                        // retrying an upload.
                        if (canEdit) {
                            SurveyCardActionIcon(
                                icon = if (survey.isPendingSync) Icons.Default.Refresh else Icons.Default.Edit,
                                contentDescription = Localization.t(if (survey.isPendingSync) "retry_sync" else "edit_survey"),
                                tint = AppColors.primary,
                                onClick = onEdit
                            )
                        }
                        if (canPhoto) {
                            SurveyCardActionIcon(
                                icon = Icons.Default.PhotoCamera,
                                contentDescription = Localization.t("add_photo"),
                                tint = Color(0xFFA855F7),
                                onClick = onAddPhoto
                            )
                        }
                        // Clone is shown for every survey, whatever its state or sync status.
                        SurveyCardActionIcon(
                            icon = Icons.Default.ContentCopy,
                            contentDescription = Localization.t("clone_survey"),
                            tint = AppColors.primaryLight,
                            onClick = onClone
                        )
                        if (canDelete) {
                            SurveyCardActionIcon(
                                icon = Icons.Default.DeleteOutline,
                                contentDescription = Localization.t("delete"),
                                tint = AppColors.rejected,
                                onClick = onDelete
                            )
                        }
                        // Second tap target for onClick. clip comes before clickable so the ripple
                        // keeps the chip shape, and padding comes after it so the whole 28dp area
                        // responds to taps while the arrow inside is drawn at 20dp.
                        Icon(
                            Icons.Default.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(com.evvanex.app.ui.theme.AppShapes.chip)
                                .clickable(onClick = onClick)
                                .padding(4.dp),
                            tint = (if (isDark) Color.White else AppColors.primary).copy(alpha = 0.35f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Icon button of fixed 30dp size with an 18dp glyph, so several actions fit beside the count
 * chips.
 */
@Composable
private fun SurveyCardActionIcon(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit
) {
    // remember keeps one interaction source for this call site across recompositions, so an
    // ongoing press or ripple is not reset.
    val interaction = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(30.dp),
        interactionSource = interaction
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }

}

/**
 * Pill chip tinted with one colour: 10% alpha fill, 26% alpha border, and a full-colour icon and
 * text.
 */
@Composable
private fun MetaChip(icon: ImageVector, label: String, tint: Color) {
    Surface(
        shape = AppShapes.pill,
        color = tint.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.26f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(11.dp), tint = tint)
            Text(label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Badge whose text colour depends on exact values from PremiumSurveyCard: the "Draft" label in
 * dark mode and the slate fallback colour in light mode. If those values change there, these
 * checks stop matching.
 */
@Composable
private fun StatusBadge(label: String, color: Color, isDark: Boolean) {
    // Ensure strong contrast in light/dark themes
    val textColor = when {
        // In dark mode every label except Draft gets white text on the 32% alpha fill.
        isDark && !label.equals("Draft", true) -> Color.White
        isDark -> AppColors.darkTextPrimary
        // Light mode on the slate fallback colour switches to a darker slate text for contrast;
        // every other status keeps its own colour as the text colour.
        color == Color(0xFF64748B) -> Color(0xFF1E293B)
        else -> color
    }
    // Minimum width of 56dp keeps short labels from making a narrow badge.
    Surface(
        shape = AppShapes.pill,
        color = color.copy(alpha = if (isDark) 0.32f else 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = if (isDark) 0.55f else 0.45f)),
        modifier = Modifier.widthIn(min = 56.dp)
    ) {
        // A blank label still shows DRAFT. Text is uppercased with the device's default locale
        // rules, and with softWrap off and Clip a label longer than the space is cut off rather
        // than wrapped.
        Text(
            label.ifBlank { "Draft" }.uppercase(Locale.getDefault()),
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = textColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip
        )
    }
}
