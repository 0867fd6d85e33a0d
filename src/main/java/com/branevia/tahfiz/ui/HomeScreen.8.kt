package com.branevia.tahfiz.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Surah

// Draws a single surah entry: its number badge, its names, its counts and its progress.
@Composable
fun SurahRow(p: Profile, s: Surah) {
    val f = surahFrac(p, s)
    val accent = LocalAccent.current
    // The whole row is the tap target and opens the surah's info screen by its id.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { Nav.go(Route.SurahInfo(s.id)) }
            .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // A gold badge with a white number marks a complete surah (f at least 1); otherwise the
        // badge is a faint tint of the accent colour.
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (f >= 1f) C.gold else accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(ar(s.id), color = if (f >= 1f) Color.White else accent, fontWeight = FontWeight.Bold, fontFamily = cairo)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the leftover width, keeping the percentage at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(s.dual, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
            Text(
                trf(
                    "{0} آية • {1} • الجزء {2}",
                    ar(s.count), tr(if (s.meccan) "مكية" else "مدنية"), ar(s.juz)
                ),
                color = C.muted, fontSize = 12.sp, fontFamily = cairo
            )
            // The bar appears only after some progress, so at zero the row shows just the names
            // and counts.
            if (f > 0) {
                Spacer(Modifier.height(4.dp)); ProgressBar(f, color = if (f >= 1f) C.gold else accent, thick = 6.dp)
            }
        }
        Spacer(Modifier.width(8.dp))
        // Truncates rather than rounds, so 0.996 shows as 99٪; the checkmark replaces the number
        // only once f reaches 1.
        Text(
            if (f >= 1f) "✅" else trf("{0}٪", ar((f * 100).toInt())),
            color = C.muted, fontFamily = cairo
        )
    }
}
