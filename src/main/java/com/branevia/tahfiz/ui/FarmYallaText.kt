/*
 * Row-scoped button label showing the text with a tractor emoji, passed through tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

val farmYallaText: @Composable RowScope.() -> Unit = {
    Text(tr("يلّا! 🚜"), fontFamily = cairo)
}
