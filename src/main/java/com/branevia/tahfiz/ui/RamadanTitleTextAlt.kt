/*
 * Same string, bold weight and cairo font as RamadanTitleText; the two are separate values, so an
 * edit to one does not reach the other.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

val RamadanTitleTextAlt: @Composable () -> Unit = {
    Text(tr("🌙 رمضان مبارك!"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
