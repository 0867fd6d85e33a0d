/*
 * Supplies a shared RowScope composable that renders a tr-processed Arabic label in the Cairo
 * font, for row content.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal val saveLabel: @Composable RowScope.() -> Unit = { Text(tr("حفظ"), fontFamily = Cairo) }
