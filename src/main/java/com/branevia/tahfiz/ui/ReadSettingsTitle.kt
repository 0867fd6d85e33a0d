/*
 * Content lambda with no receiver, showing the reading settings title through tr in the cairo
 * font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val ReadSettingsTitle: @Composable () -> Unit = {
    Text(tr("📖 إعدادات المصحف"), fontFamily = cairo)
}
