/*
 * Button-slot content lambda with a RowScope receiver, showing the amen label through tr in the
 * cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val RamadanAmenLabel: @Composable RowScope.() -> Unit = {
    Text(tr("آمين 🤲"), fontFamily = cairo)
}
