/*
 * Renders the bold start caption through tr in the cairo font; as a RowScope extension it is
 * callable only inside Row content.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

@Composable
fun RowScope.HeroesScreenStartLabel() {
    Text(
        tr("ابدأ"),
        fontWeight = FontWeight.Bold,
        fontFamily = cairo
    )
}
