/*
 * Keeps the recite screen's spacer as one held lambda for lazy-list items.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ReciteScreenSingletons {
    val spacer: @Composable LazyItemScope.() -> Unit = ReciteSpacer
}
