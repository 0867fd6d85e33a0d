/*
 * Gathers the read screen's composable lambdas in one object, so callers pass the same held
 * instances for titles and button labels.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ReadScreenSingletons {
    val settingsTitle: @Composable () -> Unit = ReadSettingsTitle
    val title: @Composable () -> Unit = ReadScreenTitle
    val closeButtonLabel: @Composable RowScope.() -> Unit = ReadCloseButtonLabel
    val doneButtonLabel: @Composable RowScope.() -> Unit = ReadDoneButtonLabel
}
