package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Item content of the recite list: one AyahBlock per index, using the screen's hidden state.

private fun reciteScreenHidden(h: MutableState<Boolean>): Boolean = h.value

internal class ReciteItemContent(
    val session: ReciteSession,
    val child: Boolean,
    val hidden: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Reading hidden.value during composition makes every visible item recompose when the
        // hidden state toggles.
        AyahBlock(session, i, reciteScreenHidden(hidden), child)
    }
}
