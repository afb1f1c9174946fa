package com.evvanex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.evvanex.app.data.local.NetworkMonitor
import com.evvanex.app.data.local.PrefetchService
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import java.text.DateFormat
import java.util.Date

/** Offline: says that saved data is shown, and since when. Online while prefetching: says so. */
@Composable
fun OfflineBanner(networkMonitor: NetworkMonitor, prefetchService: PrefetchService) {
    val online by networkMonitor.isOnline.collectAsState()
    val syncing by prefetchService.isSyncing.collectAsState()
    val lastSynced by prefetchService.lastSyncedAt.collectAsState()
    val text = when {
        !online -> lastSynced?.let {
            Localization.t("offline_banner_synced", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)))
        } ?: Localization.t("offline_banner")
        syncing -> Localization.t("syncing_banner")
        else -> return
    }
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (online) AppColors.primaryAccent else AppColors.submitted)
            .padding(horizontal = AppSpacing.gutter, vertical = AppSpacing.xs),
    )
}
