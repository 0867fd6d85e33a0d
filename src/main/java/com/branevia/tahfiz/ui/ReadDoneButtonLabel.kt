/*
 * Content lambda with a RowScope receiver for a button slot, showing the done label through tr in
 * cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val ReadDoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("تم"), fontFamily = cairo)
}
