package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Ayat inside the session range are recited interactively; the rest are shown statically.
private class LearnItemContent(

        private val learn: Route.Learn,
        private val child: Boolean,
        private val sessionState: MutableState<ReciteSession>,
        private val hiddenState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        // Index counts from learn.from: with from 5, index 2 gives ayah 7.
        val ayah = learn.from + index
        val session = sessionState.value

        val active = ayah in session.from..session.to

        if (active) {
            // Position is 0-based within the session range.
            AyahBlock(
                    session,
                    ayah - session.from,
                    hiddenState.value,
                    child
            )
        } else {
            // Last argument is true only for ayat past the session's end.
            StaticAyah(learn.surah, ayah, ayah > session.to)
        }
    }
}
