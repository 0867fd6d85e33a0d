/*
 * Supplies a RowScope composable, created once, that renders a tr-processed Arabic label in the
 * Cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal val removeCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("إزالة الرمز"), fontFamily = Cairo) }
