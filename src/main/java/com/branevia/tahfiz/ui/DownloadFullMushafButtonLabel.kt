/*
 * Defines a private composable with no receiver that renders one Arabic title string through tr in
 * cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun DownloadFullMushafButtonLabel() {
    Text(tr("تحميل المصحف كاملاً"), fontFamily = cairo)
}
