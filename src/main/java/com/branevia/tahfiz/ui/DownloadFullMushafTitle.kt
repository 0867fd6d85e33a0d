/*
 * Defines a private expression-bodied composable that shows the same Arabic text as
 * DownloadFullMushafButtonLabel, through tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun DownloadFullMushafTitle() =
    Text(tr("تحميل المصحف كاملاً"), fontFamily = cairo)
