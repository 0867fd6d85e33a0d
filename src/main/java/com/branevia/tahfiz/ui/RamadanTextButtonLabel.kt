/*
 * Shows the same string, through tr, and the same cairo font as RamadanAmenLabel; the two are
 * separate values, so editing one leaves the other unchanged.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val RamadanTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("آمين 🤲"), fontFamily = cairo)
}
