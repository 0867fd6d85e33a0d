/*
 * Holds the reciter picker's title and done-label lambdas in one object, so screens share the same
 * instances.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ReciterPickerSingletons {
    val title: @Composable () -> Unit = ReciterPickerTitle
    val doneButton: @Composable RowScope.() -> Unit = ReciterPickerDoneButton
}
