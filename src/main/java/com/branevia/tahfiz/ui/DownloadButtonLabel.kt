/*
 * Defines a private RowScope composable that shows the same Arabic text as DownloadActionLabel,
 * through tr, in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun RowScope.DownloadButtonLabel() = Text(tr("حمّل"), fontFamily = cairo)
