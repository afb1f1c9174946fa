/*
 * Wraps a MapType and draws the string that mapTypeLabel returns for it as 12sp bold white text,
 * padded 10dp sideways and 6dp vertically. The label draws no background of its own, so its
 * contrast depends on what the caller puts behind it.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.maps.android.compose.MapType

private class MapTypeLabel(private val mapType: MapType) {
    @Composable
    fun Content() {
        Text(
            text = mapTypeLabel(mapType),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
