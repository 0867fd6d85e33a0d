package com.branevia.tahfiz.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Surah

// ─── Journey Node ───
@Composable
private fun JourneyNode(profile: Profile, surah: Surah, index: Int, current: Boolean) {
    val accent = LocalAccent.current
    val done = surahDone(profile, surah)
    // A surah with no entry counts as zero stars.
    val stars = profile.surahs[surah.id] ?: 0
    val frac = surahFrac(profile, surah)

    // Swings between 1 and 1.08 every 700 ms and back; only the current node applies it.
    val pulse by rememberInfiniteTransition(label = "p")
        .animateFloat(1f, 1.08f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "s")
    // Horizontal positions that make the nodes zig-zag along the path
    val offsets = listOf(0.15f, 0.5f, 0.85f, 0.5f)
    // The pattern repeats every four nodes; a negative index would give a negative remainder and
    // fail the lookup.
    val align = offsets[index % 4]

    Row(Modifier.fillMaxWidth().height(110.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // Shifts the node by a fraction of the row width, e.g. 0.85 × 0.6 = 0.51 puts it just past
        // the middle and 0.15 × 0.6 = 0.09 near the left edge.
        Spacer(Modifier.fillMaxWidth(align * 0.6f))
        Column(
            Modifier.clickable { startSurah(profile, surah) },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(if (current) 78.dp else 64.dp)
                    .scale(if (current) pulse else 1f)
                    .clip(CircleShape)
                    .background(when {
                        // Order matters: a finished surah shows gold even when it is also current,
                        // and current outranks partial progress.
                        done -> Brush.verticalGradient(listOf(C.gold, Color(0xFFE09A12)))
                        current -> Brush.verticalGradient(listOf(accent.copy(.85f), accent))
                        frac > 0 -> Brush.verticalGradient(listOf(accent.copy(.4f), accent.copy(.55f)))
                        else -> Brush.verticalGradient(listOf(Color(0xFFDAD5CA), Color(0xFFC9C3B6)))
                    })
                    .border(4.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    when {
                        done -> "⭐"
                        current -> "▶"
                        else -> ar(surah.id)
                    },
                    color = Color.White, fontWeight = FontWeight.Bold,
                    fontSize = if (done || current) 28.sp else 18.sp
                )
            }
            Text(surah.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairo, maxLines = 1)
            // A finished surah shows at least one star and never more than three; the percentage
            // below truncates, so 0.996 shows 99.
            if (done) Text("⭐".repeat(stars.coerceIn(1, 3)), fontSize = 12.sp)
            else if (frac > 0) Text(trf("{0}٪", ar((frac * 100).toInt())),
                color = C.muted, fontSize = 12.sp, fontFamily = cairo)
        }
    }
}
