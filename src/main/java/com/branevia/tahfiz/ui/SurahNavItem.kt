/*
 * Lays out a row of pills that move the shared surah number down or up by one, each calling
 * Tilawa.stop before the change.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr

/** The previous surah / next surah buttons. */
@Composable fun LazyItemScope.SurahNavItem(surah: MutableIntState) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Shown only above surah 1, so the number never drops below 1.
        if (surah.intValue > 1) Pill(tr("→ السورة السابقة"), C.cream, modifier = Modifier.clickable { Tilawa.stop(); surah.intValue -= 1 })
        // The weighted spacer keeps the next pill at the far end even when the previous pill is
        // hidden.
        Spacer(Modifier.weight(1f))
        // Shown only below 114, so the number never goes past 114.
        if (surah.intValue < 114) Pill(tr("السورة التالية ←"), C.cream, modifier = Modifier.clickable { Tilawa.stop(); surah.intValue += 1 })
    }
}
