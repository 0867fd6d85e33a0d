/*
 * Bold, receiver-less composable title showing the livestock heading, passed through tr and set in
 * cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.branevia.tahfiz.core.tr

val farmLivestockTitle: @Composable () -> Unit = {
    Text(tr("🛒 الحيوانات والتحسينات"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
