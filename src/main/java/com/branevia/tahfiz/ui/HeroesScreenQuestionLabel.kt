/*
 * Shows a bold heading marking a question for parents, passed through tr and set in cairo; no
 * RowScope receiver required.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

@Composable
fun HeroesScreenQuestionLabel() {
    Text(
        tr("👨‍👩‍👧 سؤال للأهل"),
        fontWeight = FontWeight.Bold,
        fontFamily = cairo
    )
}
