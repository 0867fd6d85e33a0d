/*
 * Draws one row for surah s under recitation rec, with a number badge, the name, the verse count
 * and a status pill, all chosen from the single code that Tilawa.state returns. Tapping a pill
 * calls Tilawa.delete or Tilawa.save, and the row changes only when that code does.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah

/**
 * صف سورة في قائمة تحميل التلاوات: الرقم والاسم وحالة التحميل مع زر الإجراء المناسب.
 */
@Composable
fun SurahDownloadItem(s: Surah, color: Color, rec: Int) {
        // st is read from rec and the surah id on each recomposition; the branches
        // below treat null, 0..99, 100 and -1 as separate states.
        val st = Tilawa.state(rec, s.id)
        // The Column below takes weight(1f), so it fills whatever width the badge and pill leave,
        // and the pill stays at the row's trailing edge.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // رقم السورة بصندوق لوني الخلفية
            Box(modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center){ Text(ar(s.id), color = color, fontWeight = FontWeight.Bold, fontFamily = cairo) }
            Spacer(Modifier.width(10.dp))
            // التفاصيل (الاسم + الحالة + شريط التقدم عند التحميل)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(s.dual, fontWeight = FontWeight.Bold, fontFamily = cairo)
                Text(trf("{0} آية • سورة كاملة بلا توقف", ar(s.count)), color = C.muted, fontSize = 12.sp, fontFamily = cairo)
                // The bar shows only for codes 0..99, and the Float division maps them to a
                // fraction, so 45 becomes 0.45f.
                if (st != null && st in 0..99) { Spacer(Modifier.height(4.dp)); ProgressBar(st / 100f, height = 6.dp) }
            }
            // زر/نسبة
            when {
                // The cases are tested in order and the first match wins; null, and any value
                // outside 100, 0..99 and -1 (such as 101 or -2), falls to the else branch, the
                // download pill.
                st == 100 -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)){
                    Pill(tr("✅ محمّلة"), C.okSoft)
                    Pill("🗑", C.errSoft, modifier = Modifier.clickable{ Tilawa.delete(rec, s.id) })
                }
                // A code of 0 shows the waiting label rather than a percentage; 37 shows ar(37)
                // followed by a percent sign.
                st != null && st in 0..99 -> Pill(if (st==0) tr("⏳ بالانتظار") else trf("{0}٪", ar(st)), C.cream)
                // The retry first removes the saved entry keyed "rec|id", so rec 3 and surah 2
                // give "3|2", and only then calls save for the same pair.
                st == -1 -> Pill(tr("⚠ أعد المحاولة"), C.errSoft, modifier = Modifier.clickable{ Tilawa.saved.remove("$rec|${s.id}"); Tilawa.save(rec, s.id) })
                else -> Pill(tr("⬇ تحميل"), C.cream, modifier = Modifier.clickable{ Tilawa.save(rec, s.id) })
            }
        }
    }
