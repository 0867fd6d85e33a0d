package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each val is read from a top-level value, so every read returns the same shared lambda instance.
 */
object ReadScreenSingletons {
    val lambda2078297082: @Composable () -> Unit = ReadSettingsTitle
    val lambda266471773: @Composable () -> Unit = ReadScreenTitle
    /**
     * These two have a RowScope receiver, so they can only be invoked inside a RowScope.
     */
    val lambda1123954902: @Composable RowScope.() -> Unit = ReadCloseButtonLabel
    val lambda1624236351: @Composable RowScope.() -> Unit = ReadDoneButtonLabel
}
