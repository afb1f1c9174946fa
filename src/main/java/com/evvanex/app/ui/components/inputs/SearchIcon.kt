/*
 * Holds a shared composable lambda that draws the filled Material search icon at 20 dp, tinted
 * with the theme's primary color.
 */
package com.evvanex.app.ui.components.inputs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvanex.app.ui.theme.AppColors

/**
 * The null contentDescription makes accessibility services treat the icon as decorative.
 */
internal val searchIcon: @Composable () -> Unit = {
        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(size = 20.dp),
                            tint = AppColors.primary,
                        )
    }
