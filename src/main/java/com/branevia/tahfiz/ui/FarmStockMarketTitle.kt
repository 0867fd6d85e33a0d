/*
 * Bold, receiver-less composable title showing the storehouse and market heading, passed through
 * tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.branevia.tahfiz.core.tr

val farmStockMarketTitle: @Composable () -> Unit = {
    Text(tr("📦 المخزن والسوق"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
