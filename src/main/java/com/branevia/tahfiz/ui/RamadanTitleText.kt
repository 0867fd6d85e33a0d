/*
 * Content lambda with no receiver, showing the Ramadan greeting title in bold cairo, with the text
 * passed through tr.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

val RamadanTitleText: @Composable () -> Unit = {
    Text(tr("🌙 رمضان مبارك!"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
