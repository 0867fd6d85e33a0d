package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds the picker's title and done-button lambdas as single shared values.
 */
object ReciterPickerSingletons {
    val lambda290029049: @Composable () -> Unit = ReciterPickerTitle
    val lambda567454080: @Composable RowScope.() -> Unit = ReciterPickerDoneButton
}
