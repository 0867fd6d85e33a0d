/*
 * Draws one row of a surah download list for a given reciter, reading that surah's download
 * progress from Downloads.state under Downloads.key(rec, s.id) along with its bundled flag. The
 * row shows a numbered badge, the surah name, its ayah count with a size estimate, and a progress
 * bar while a download runs. A trailing pill, chosen from the bundled flag and the progress value,
 * gives the status and, where clickable, starts a delete, retry or download action.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah

@Composable
fun SurahDownloadItem(s: Surah, accent: Color, rec: String) {
        // Null when the map has no entry for this reciter and surah; null reaches the else branch
        // and offers a download.
        val dlPct = Downloads.state[Downloads.key(rec, s.id)]
        // Checked first in the when below, so a bundled surah shows as built in whatever its
        // download value is.
        val isBundled = Downloads.isBundled(rec, s.id)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(accent.copy(0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Text(ar(s.id), color = accent, fontWeight = FontWeight.Bold, fontFamily = cairo)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(s.dual, fontWeight = FontWeight.Bold, fontFamily = cairo)
                // The size estimate is truncated to Int and then raised to at least 1, so 0.4 MB
                // shows as 1 and 2.9 MB shows as 2.
                Text(
                    trf("{0} آية • حوالي {1} ميغابايت", ar(s.count), ar(Downloads.estimateMb(rec, s.id).toInt().coerceAtLeast(1))),
                    color = C.muted, fontSize = 12.sp, fontFamily = cairo
                )
                // The bar appears only while progress is 0..99, and the percent is scaled to a
                // fraction, so 45 fills 0.45 of the bar.
                if (dlPct != null && dlPct in 0..99) {
                    Spacer(Modifier.height(4.dp))
                    ProgressBar(dlPct / 100f, height = 6.dp)
                }
            }
            // Download state: 0..99 in progress, 100 done, -1 failed
            when {
                isBundled -> Pill(tr("✅ داخل التطبيق"), C.okSoft)
                dlPct == 100 -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Pill(tr("✅ محمّلة"), C.okSoft)
                    // remember(s, rec) rebuilds the action when the surah or the reciter changes.
                    Pill("🗑", C.errSoft, modifier = Modifier.clickable(onClick = remember(s, rec) { deleteSurahAction(s, rec) }))
                }
                // Any value outside -1..100 is not matched here or below and falls to the download
                // pill.
                dlPct != null && dlPct in 0..99 -> Pill(trf("{0}٪", ar(dlPct)), C.cream)
                dlPct == -1 -> Pill(tr("⚠ أعد المحاولة"), C.errSoft, modifier = Modifier.clickable(onClick = remember(s, rec) { removeAndRedownloadAction(s, rec) }))
                else -> Pill(tr("⬇ تحميل"), C.cream, modifier = Modifier.clickable(onClick = remember(s, rec) { downloadSurahAction(s, rec) }))
            }
        }
    }
