/*
 * Lazy-list item lambda that adds a fixed 30 dp of vertical space; its LazyItemScope receiver lets
 * it be passed straight to a list item.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val ReciteSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(30.dp))
}
