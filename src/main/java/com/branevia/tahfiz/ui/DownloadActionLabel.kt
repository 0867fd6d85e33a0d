/*
 * Defines a private RowScope extension composable that renders a single Arabic action label
 * through tr in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun RowScope.DownloadActionLabel() = Text(tr("حمّل"), fontFamily = cairo)
