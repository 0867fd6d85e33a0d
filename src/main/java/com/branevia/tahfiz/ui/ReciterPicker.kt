/*
 * Shows a chip naming the current reciter and, when tapped, a dialog that lists every entry in
 * Downloads.reciters with this surah's offline status. The chip reads the reciter id from Store
 * settings. Tapping a row stops Sound and writes that reciter's id back through Store.settings.
 * Each row takes its status from Downloads.available first, and otherwise from the progress value
 * stored in Downloads.state under Downloads.key(reciter, surah). The download pill clears that
 * stored value and then calls Downloads.download.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Store

/** منتقي الشيخ: شريحة تفتح قائمة القرّاء مع حالة تحميل هذه السورة لكلٍّ منهم. */
@Composable
fun ReciterChip(surah: Int) {
    // Only this composable holds the dialog's visibility, and both the close button and dismissing
    // the dialog set it back to false.
    var open by remember { mutableStateOf(false) }
    val cur  = Downloads.reciter(Store.state.settings.reciter)
    // Keeps only the text before " —", so "A — B" is shown as "A"; a name without that separator
    // is kept whole.
    val name = cur.name.substringBefore(" —")
    Pill("🎙 $name ▾", Color.White.copy(alpha = 0.92f),
        modifier = Modifier.clickable { open = true })
    if (open) {
        AlertDialog(onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text(tr("إغلاق")) } },
            title = ReciterPickerTitle,
            text = {
                Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (r in Downloads.reciters) {
                        // Selection is checked against cur, which comes from the stored setting,
                        // so the check mark and highlight follow whatever Store currently holds.
                        val sel   = r.id == cur.id
                        // Null means no progress value is recorded for this reciter and surah.
                        val st    = Downloads.state[Downloads.key(r.id, surah)]
                        val avail = Downloads.available(r.id, surah)
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (sel) C.okSoft else C.cream)
                            .clickable { Sound.stop(); Store.settings { it.copy(reciter = r.id) } }
                            .padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text((if (sel) "✓ " else "") + r.name, Modifier.weight(1f),
                                    fontWeight = FontWeight.Bold, fontSize = 15.sp, fontFamily = cairo)
                            }
                            if (r.kbpsNote.isNotEmpty())
                                Text(r.kbpsNote, color = C.muted, fontSize = 11.sp, fontFamily = cairo)
                            // Offline availability takes priority over any stored progress value.
                            if (avail)
                                Text(tr("✓ هذه السورة جاهزة بدون إنترنت"), color = C.ok, fontSize = 12.sp, fontFamily = cairo)
                            else when {
                                // Values from 0 through 99 are shown as an active download
                                // percentage; 100, other numbers and null fall through to the
                                // download branch.
                                st != null && st in 0..99 -> Text(
                                    trf("⬇ جارٍ التحميل {0}٪", ar(st)),
                                    color = C.self, fontSize = 12.sp, fontFamily = cairo)
                                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                                    // -1 marks a failed download; any other value reaching this
                                    // branch is shown as needing internet.
                                    Text(tr(if (st == -1) "⚠ فشل التحميل" else "🌐 يحتاج إنترنت"),
                                        Modifier.weight(1f), color = C.muted, fontSize = 12.sp, fontFamily = cairo)
                                    // Rounds the size estimate to whole megabytes with a floor of
                                    // 1, so 0.3 becomes 1 and 2.6 becomes 3.
                                    val mb = maxOf(1, Math.round(Downloads.estimateMb(r.id, surah)).toInt())
                                    Pill(trf("⬇ حمّل السورة ({0} م.ب)", ar(mb)), C.goldSoft,
                                        modifier = Modifier.clickable {
                                            // Removing the entry first discards a previous -1 or
                                            // leftover value for this key before the new download
                                            // is requested.
                                            Downloads.state.remove(Downloads.key(r.id, surah))
                                            Downloads.download(r.id, surah)
                                        })
                                }
                            }
                        }
                    }
                    Text(tr("يتغيّر الشيخ فوراً هنا وفي كل القراءات القادمة"),
                        color = C.muted, fontSize = 12.sp, fontFamily = cairo)
                }
            })
    }
}
