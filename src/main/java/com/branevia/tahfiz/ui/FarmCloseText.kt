/*
 * Row-scoped composable label that shows the close text, passed through tr and set in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
val farmCloseText: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"), fontFamily = cairo)
}
