/*
 * Shows the same close text as farmCloseText, passed through tr and set in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

/**
 * Same RowScope lambda shape as the other close labels, so any can fill a button slot.
 */
val farmCloseTextInventory: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"), fontFamily = cairo)
}
