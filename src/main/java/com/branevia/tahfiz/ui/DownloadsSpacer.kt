/*
 * Defines a private composable that inserts a fixed 20 dp vertical gap, and its LazyItemScope
 * receiver means it can only be called inside a lazy list item.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.DownloadsSpacer() {
    Spacer(Modifier.height(20.dp))
}
