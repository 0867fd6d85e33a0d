/*
 * Draws a gear emoji as a tappable text icon whose tap calls Nav.go with Route.Settings.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsIcon() {
    Text(
        "⚙️",
        modifier = Modifier
            .clickable { Nav.go(Route.Settings) }
            .padding(8.dp),
        fontSize = 22.sp
    )
}
