package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Spacer item — LazyItemScope */
val downloadsSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
}
