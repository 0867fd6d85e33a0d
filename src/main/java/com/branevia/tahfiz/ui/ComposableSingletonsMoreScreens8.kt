/*
 * Holds one reusable save label for Button content; being an object val, the lambda is created
 * only once.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreens8 {
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("حفظ"), fontFamily = cairo)
    }
}
