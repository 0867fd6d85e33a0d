/*
 * Draws one journey node, marking it current when its index equals currentIdx.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Surah

internal class KidHomeJourneyContent(
    private val profile: Profile,
    private val path: List<Surah>,
    private val currentIdx: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within path.
        val s = path[index]
        JourneyNode(profile, s, index, index == currentIdx)
    }
}
