/*
 * Holds one reusable cancel-gift label; as a RowScope lambda it can be passed directly as Button
 * content.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreens7 {
    val cancelGiftButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء الهدية"), fontFamily = cairo)
    }
}
