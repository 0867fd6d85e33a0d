/*
 * Bold, receiver-less composable title showing the today's requests heading, passed through tr, in
 * cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.branevia.tahfiz.core.tr

val farmTodayRequestsTitle: @Composable () -> Unit = {
    Text(tr("📋 طلبات اليوم"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
