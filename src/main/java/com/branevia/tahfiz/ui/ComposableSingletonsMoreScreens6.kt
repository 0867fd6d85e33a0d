/*
 * Holds one reusable Arabic delete label whose RowScope receiver fits a Material3 Button content
 * slot; colored C.err.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreens6 {
    val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("حذف"), color = C.err, fontFamily = cairo)
    }
}
