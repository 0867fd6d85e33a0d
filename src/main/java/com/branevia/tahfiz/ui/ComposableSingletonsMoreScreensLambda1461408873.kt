/*
 * Holds a reusable cancel-gift label identical in text and font to the one in
 * ComposableSingletonsMoreScreens7.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreensLambda1461408873 {
    val cancelGiftButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء الهدية"), fontFamily = cairo)
    }
}
