/*
 * Renders the caption for creating a transfer code through tr in cairo font, only within a
 * RowScope.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
fun RowScope.HeroesScreenCodeLabel() {
    Text(
        tr("📲 أنشئ كود النقل"),
        fontFamily = cairo
    )
}
