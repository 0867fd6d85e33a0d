/*
 * Shows one reciter's download panel: a bold title, a status line, a progress bar and two buttons.
 * The caller owns both mutable states: the first button only raises confirmAll, while the second
 * writes rec's value straight into Tilawa.reciter.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf

@Composable
fun TilawaDownloadsContent(
    name: String,
    done: Int,
    confirmAll: MutableState<Boolean>,
    rec: MutableState<Int>
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(name, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
        // The status line fills three placeholders in order: the done count, the fixed total of
        // 114, and Tilawa.usedMb().
        Text(
            trf(
                "محمّل: {0} من {1} سورة • المساحة المستخدمة للتلاوات: {2} ميغابايت",
                ar(done), ar(114), ar(Tilawa.usedMb())
            ),
            color = C.muted, fontSize = 13.sp, fontFamily = cairo
        )
        // Float division keeps the fraction: done = 57 gives 0.5, whereas integer division would
        // stay 0 until all 114 are done.
        ProgressBar(done / 114f)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BigButton(tr("حمّل المصحف كاملاً"), Modifier.weight(1f), emoji = "📥") {
                confirmAll.value = true
            }
            // The colour argument compares Tilawa.reciter with rec.value, so this button looks
            // different when this reciter is already the selected one.
            BigButton(
                tr("اجعله شيخ التلاوة"), Modifier.weight(1f),
                if (Tilawa.reciter == rec.value) C.ok else C.gold, emoji = "✓"
            ) { Tilawa.reciter = rec.value }
        }
    }
}
