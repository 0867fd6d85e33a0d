/*
 * Provides one shared composable lambda that shows a `tr`-translated label in the `cairo` font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * As a top-level val, one lambda instance is shared by every caller, and the `RowScope` receiver
 * lets it fill row-content slots.
 */
internal val prayerScreensCancelLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }
