/*
 * Renders one surah row in a lazy list by taking the Surah at the given index and drawing it with
 * SurahRow.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Surah

class AllSurahsSurahItem(
    private val items: List<Surah>,
    private val profile: Profile
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val surah = items[index]
        SurahRow(profile, surah)
    }
}
