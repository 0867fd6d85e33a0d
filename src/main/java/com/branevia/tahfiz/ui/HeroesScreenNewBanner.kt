/*
 * Shows a bold heading announcing what is new, passed through tr and set in cairo, with no
 * RowScope receiver needed.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

@Composable
fun HeroesScreenNewBanner() {
    Text(
        tr("✨ الجديد في تحفيظ"),
        fontWeight = FontWeight.Bold,
        fontFamily = cairo
    )
}
