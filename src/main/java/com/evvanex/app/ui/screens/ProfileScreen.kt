/*
 * Renders the profile tab: an identity card, a card listing the villages fetched for the current
 * user, and a settings card with language, theme and about entries. ProfileScreen holds all the
 * state. It reads the name and phone from AppPreferences and the village list from ApiClient once,
 * inside a LaunchedEffect, and passes plain values down to private card composables that keep no
 * state of their own. Clicks in SettingsCard set flags that show the language picker or the about
 * dialog, and each dialog's dismiss handler clears its own flag. initialsOf derives the avatar
 * text from the name that is shown.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.components.LanguagePickerDialog
import com.evvanex.app.ui.components.layout.GlassCard
import com.evvanex.app.ui.components.layout.GradientBackground
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.Localization

/**
 * Entry composable for the profile tab. The user fields start empty and are filled only after the
 * effect below has run, so the first frame shows the guest name and no phone.
 */
@Composable
fun ProfileScreen(
    preferences: AppPreferences,
    themeViewModel: ThemeViewModel,
    modifier: Modifier = Modifier
) {
    // The screen recomposes whenever the view model's dark-mode flow emits, and the value is
    // passed to every card so that they switch palettes together.
    val isDark by themeViewModel.isDarkMode.collectAsState()

    // Every field is remembered in this composition, so it is lost and reloaded when the screen
    // leaves and comes back.
    var userName by remember { mutableStateOf<String?>(null) }
    var userPhone by remember { mutableStateOf<String?>(null) }
    var assignedVillages by remember { mutableStateOf<List<String>>(emptyList()) }
    // This is true only while the network call runs. AssignedVillagesCard checks it first and
    // shows a spinner instead of the empty message.
    var loadingVillages by remember { mutableStateOf(false) }
    var showLanguagePicker by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }

    // A null name, an empty name or a whitespace-only name all fall back to the localized guest
    // label, so the identity card always has text.
    val displayName = userName?.takeIf { it.isNotBlank() } ?: Localization.t("guest_user")
    // This is read when the screen composes and gives the native name for the language row.
    val currentLanguage = Localization.current()

    // Shows the picker only while the flag is set. The dismiss callback clears the flag, which
    // removes the dialog on the next recomposition.
    if (showLanguagePicker) {
        LanguagePickerDialog(
            preferences = preferences,
            onDismiss = { showLanguagePicker = false },
            onSelect = { }
        )
    }

    // Builds the about dialog from static text. Both a tap outside the dialog and the OK button
    // clear the same flag.
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = { TextButton(onClick = { showAbout = false }) { Text(Localization.t("ok")) } },
            title = { Text(Localization.t("about_app")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Bhu-Arjan",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = Localization.t("app_tagline"),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The version literal also appears in the identity card call and in the about
                    // row. Changing only one of them makes the screen show mismatched versions.
                    Text(
                        text = "${Localization.t("version")} 1.2.1",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }

    // The Unit key runs this effect once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The name and phone are read before the user id is checked, so a user without an id still
        // gets an identity card with their details.
        userName = preferences.displayUserName()
        userPhone = preferences.getString("user_phone")
        val userId = preferences.effectiveUserId()
        // Without a user id, no request is made and loadingVillages is never set. The card goes
        // straight to the no-villages message.
        if (userId.isNullOrEmpty()) return@LaunchedEffect
        loadingVillages = true
        try {
            // The request suspends the effect. While it runs, the screen keeps rendering with the
            // spinner.
            val response = ApiClient.api.getUserProjects(userId)
            // A non-success response leaves assignedVillages as it was (empty) and falls through
            // to clear the loading flag.
            if (response.isSuccessful) {
                val projects = ApiClient.parseDataList(response.body())
                // A set removes duplicate names across projects. The Kotlin set keeps insertion
                // order, so chips appear in the order the names were first found.
                val villageNames = mutableSetOf<String>()
                // The expected shape is item → "projects" list → "villages" list → "name". Each
                // safe cast skips any level that is missing or has another type instead of
                // throwing. For example, two nested projects with villages [A, B] and [B, C] give
                // [A, B, C], and the badge shows 3.
                projects.forEach { project ->
                    val nested = project["projects"] as? List<*>
                    nested?.forEach { nestedProject ->
                        val projectMap = nestedProject as? Map<*, *>
                        val villages = projectMap?.get("villages") as? List<*>
                        villages?.forEach { village ->
                            val villageMap = village as? Map<*, *>
                            // Names are converted with toString, so a non-string name value still
                            // becomes a chip. Null names are skipped by the safe call.
                            villageMap?.get("name")?.let { villageNames.add(it.toString()) }
                        }
                    }
                }
                assignedVillages = villageNames.toList()
            }
        } catch (_: Throwable) {
            // Non-fatal — the card just shows an empty state.
        }
        // This runs after success, after a non-success response and after a caught exception, so
        // the spinner always gives way to either chips or the empty message.
        loadingVillages = false
    }

    // The gradient background fills the whole screen, and the column inside scrolls.
    GradientBackground(isDark = isDark, modifier = modifier.fillMaxSize()) {
        // verticalScroll is applied before the padding, so the gutters and the bottom clearance
        // scroll with the content. The bottom padding keeps the last card clear by
        // AppSpacing.bottomBarClearance.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.gutter)
                .padding(top = AppSpacing.md, bottom = AppSpacing.bottomBarClearance),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
        ) {
            Text(
                text = Localization.t("nav_profile"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black,
                color = Color.White
            )

            // Only the display name goes in here, never the raw one, so the avatar initials are
            // taken from the guest label when no name is stored.
            ProfileIdentityCard(name = displayName, phone = userPhone, version = "1.2.1")

            AssignedVillagesCard(
                villages = assignedVillages,
                loading = loadingVillages,
                isDark = isDark
            )

            // The callbacks only flip local flags or call the view model. The card does not know
            // about the dialogs.
            SettingsCard(
                isDark = isDark,
                languageLabel = currentLanguage.nativeName,
                onLanguage = { showLanguagePicker = true },
                onToggleTheme = { themeViewModel.toggleTheme() },
                onAbout = { showAbout = true }
            )
        }
    }
}

/**
 * Identity header with an avatar, the name, an optional phone line and a version pill, drawn in
 * translucent white over the screen gradient.
 */
@Composable
private fun ProfileIdentityCard(name: String, phone: String?, version: String) {
    // The Surface is transparent, so it adds only the shape. The visible fill comes from the inner
    // Box.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = Color.Transparent
    ) {
        // The clip comes before the background, so the gradient follows the card's rounded shape.
        // The border is drawn with the same shape so its edges line up.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShapes.card)
                .background(
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.10f))
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.28f), AppShapes.card)
                .padding(AppSpacing.lg)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(AppColors.primaryLight, AppColors.primaryAccent)))
                        .border(2.dp, Color.White.copy(alpha = 0.55f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // If initialsOf returns an empty string (a name with no non-blank words), a
                    // person icon is drawn instead.
                    val initials = initialsOf(name)
                    if (initials.isNotEmpty()) {
                        Text(
                            text = initials,
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Black
                        )
                    } else {
                        Icon(Icons.Default.Person, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
                    }
                }
                // The weight gives the text column the width left after the 72 dp avatar and the
                // spacing. A long name then wraps to two lines and ends in an ellipsis instead of
                // pushing the avatar out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Null, empty and blank phones all hide the line and its spacer together, so
                    // no gap is left behind.
                    if (!phone.isNullOrBlank()) {
                        Spacer(Modifier.height(AppSpacing.xs))
                        // The stored phone is shown after a fixed "+91 " prefix. A value that
                        // already includes the prefix would show it twice.
                        Text(
                            text = "+91 $phone",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.82f)
                        )
                    }
                    Spacer(Modifier.height(AppSpacing.sm))
                    Text(
                        text = "v$version",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(AppShapes.pill)
                            .background(Color.White.copy(alpha = 0.18f))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * Card with a header, a count badge and a body that is a spinner, an empty message or wrapping
 * chips. FlowRow needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssignedVillagesCard(villages: List<String>, loading: Boolean, isDark: Boolean) {
    GlassCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(AppShapes.chip)
                        .background(AppColors.primary.copy(alpha = if (isDark) 0.35f else 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp),
                        tint = if (isDark) Color.White else AppColors.primary)
                }
                Text(
                    text = Localization.t("assigned_villages"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (isDark) Color.White else AppColors.lightText,
                    modifier = Modifier.weight(1f)
                )
                // The badge is hidden while loading and when the list is empty. During loading the
                // list may still hold names from earlier state, and this keeps a stale count from
                // showing.
                if (!loading && villages.isNotEmpty()) {
                    Text(
                        text = villages.size.toString(),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        modifier = Modifier
                            .clip(AppShapes.pill)
                            .background(AppColors.primaryAccent)
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                    )
                }
            }
            when {
                // The order of the branches matters: loading wins over empty, so an empty list
                // during a fetch shows the spinner and not the no-villages message.
                loading -> Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = if (isDark) Color.White else AppColors.primary, strokeWidth = 2.dp)
                    Text(
                        Localization.t("loading"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isDark) Color.White.copy(alpha = 0.7f) else AppColors.lightText.copy(alpha = 0.6f)
                    )
                }
                villages.isEmpty() -> Text(
                    Localization.t("no_assigned_villages"),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isDark) Color.White.copy(alpha = 0.65f) else AppColors.lightText.copy(alpha = 0.55f)
                )
                else -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                ) {
                    villages.forEach { name ->
                        Text(
                            text = name,
                            style = MaterialTheme.typography.labelLarge,
                            color = if (isDark) AppColors.darkTextPrimary else AppColors.lightText,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clip(AppShapes.pill)
                                .background(if (isDark) AppColors.cardDark else AppColors.freshGreenLight)
                                .border(
                                    1.dp,
                                    if (isDark) Color.White.copy(alpha = 0.16f) else AppColors.primaryAccent.copy(alpha = 0.25f),
                                    AppShapes.pill
                                )
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Settings list with three clickable rows separated by dividers. The card holds no state and only
 * forwards each click to the callback it was given.
 */
@Composable
private fun SettingsCard(
    isDark: Boolean,
    languageLabel: String,
    onLanguage: () -> Unit,
    onToggleTheme: () -> Unit,
    onAbout: () -> Unit
) {
    GlassCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column {
            Text(
                text = Localization.t("settings"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (isDark) Color.White else AppColors.lightText,
                modifier = Modifier.padding(bottom = AppSpacing.sm)
            )
            ProfileActionRow(
                icon = Icons.Default.Language,
                title = Localization.t("language"),
                trailing = languageLabel,
                isDark = isDark,
                onClick = onLanguage
            )
            ProfileDivider(isDark)
            // The icon shows the opposite mode (a sun while dark), and the trailing label names
            // the current mode.
            ProfileActionRow(
                icon = if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode,
                title = Localization.t("theme"),
                trailing = if (isDark) Localization.t("dark_mode") else Localization.t("light_mode"),
                isDark = isDark,
                onClick = onToggleTheme
            )
            ProfileDivider(isDark)
            ProfileActionRow(
                icon = Icons.Default.Info,
                title = Localization.t("about_app"),
                trailing = "v1.2.1",
                isDark = isDark,
                onClick = onAbout
            )
        }
    }
}

/**
 * One tappable settings row: a tinted icon chip, the title, an optional trailing value and a
 * chevron.
 */
@Composable
private fun ProfileActionRow(
    icon: ImageVector,
    title: String,
    trailing: String,
    isDark: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before clickable, so the ripple is bounded by the rounded shape. The padding
    // comes after it, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.cardSmall)
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.xs, vertical = AppSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(AppShapes.chip)
                .background(AppColors.primary.copy(alpha = if (isDark) 0.35f else 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the title text next to the icon already
            // gives the row's meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = if (isDark) Color.White else AppColors.primary)
        }
        Spacer(Modifier.width(AppSpacing.md))
        // The weighted title takes the free space, which pushes the trailing value and the chevron
        // to the end of the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (isDark) Color.White else AppColors.lightText
        )
        // A blank trailing value skips both the text and its spacer, so the chevron sits directly
        // after the title.
        if (trailing.isNotBlank()) {
            Text(
                text = trailing,
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White.copy(alpha = 0.65f) else AppColors.lightText.copy(alpha = 0.55f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(AppSpacing.xs))
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = if (isDark) Color.White.copy(alpha = 0.45f) else AppColors.lightText.copy(alpha = 0.35f)
        )
    }
}

/**
 * A thin divider whose colour depends on the theme. Its vertical padding gives the rows equal
 * spacing above and below each line.
 */
@Composable
private fun ProfileDivider(isDark: Boolean) {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = AppSpacing.xs),
        color = if (isDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.06f)
    )
}

/**
 * Builds up to two uppercase initials from the first two whitespace-separated words. For example,
 * "  alpha   beta gamma " is trimmed and split into [alpha, beta, gamma]; taking two words gives
 * "AB". A single word gives one letter. An empty name splits to [""], which the filter removes, so
 * the result is empty. The first character is used as it is, so a leading digit or symbol becomes
 * an initial too.
 */
private fun initialsOf(name: String): String =
    name.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
