/*
 * Draws one ayah as a tappable rounded box in a lazy list, driven by Tilawa's shared playback
 * state: it is tinted and bordered while Tilawa is on this ayah, and a tap either seeks within the
 * surah already playing or loading or starts playback here.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.branevia.tahfiz.audio.Tilawa

/** An ayah: highlighted while it plays; a tap starts or jumps to this ayah. */
@Composable fun LazyItemScope.AyahItem(index: Int, acc: Color, surah: MutableIntState) {
    // List indices start at 0 but ayah numbers start at 1, so index 4 is ayah 5.
    val n = index + 1
    // Surah and ayah must both match, so the same ayah number in another surah stays plain.
    val sq = Tilawa.surah == surah.intValue && Tilawa.ayah == n
    Box(Modifier.clip(RoundedCornerShape(18.dp))
        .background(if (sq) acc.copy(alpha = .12f) else Color.Transparent)
        .border(if (sq) 3.dp else 0.dp, if (sq) acc else Color.Transparent, RoundedCornerShape(18.dp))
        .clickable { if (Tilawa.surah == surah.intValue && (Tilawa.playing || Tilawa.loading)) Tilawa.seekToAyah(n) else Tilawa.play(surah.intValue, n) },
        contentAlignment = Alignment.TopStart) { StaticAyah(surah.intValue, n, false) }
}
