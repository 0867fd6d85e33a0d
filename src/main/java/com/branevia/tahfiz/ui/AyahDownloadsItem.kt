package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Reciter
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf

// Header: reciter picker, "download all" card and surah search field
internal fun LazyListScope.ayahDownloadsHeader(
    acc: Color,
    recState: MutableState<String>,
    reciter: Reciter,
    doneCount: Int,
    confirmAllState: MutableState<Boolean>,
    queryState: MutableState<String>,
) {
    // Delegating to caller-owned states lets these lambdas write back, so the selection, confirm
    // step and query outlive this item.
    var rec by recState
    var confirmAll by confirmAllState
    var query by queryState
    item {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(tr("اختر الشيخ، ثم حمّل السور التي تريدها مرة واحدة لتعمل بدون إنترنت."),
                color = C.muted, fontSize = 13.sp, fontFamily = cairo)
            Downloads.lastError?.let {
                Text(trf("⚠ سبب آخر فشل: {0}", it), color = C.err, fontSize = 13.sp, fontFamily = cairo)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Downloads.reciters.forEach { r ->
                    val sel = rec == r.id
                    Pill(r.name, if (sel) acc else Color.White, if (sel) Color.White else C.ink,
                        Modifier.clickable { rec = r.id })
                }
            }
            Card(Modifier.fillMaxWidth()) {
                // Every chapter is counted as downloaded only when doneCount equals CHAPTERS.size
                // exactly. In that case the button asks for confirmation before downloading
                // everything again.
                val allDown = doneCount == CHAPTERS.size
                if (!confirmAll) {
                    // Labels and downloadAll use the reciter parameter, not rec, so they follow
                    // whatever reciter the caller passes.
                    DownButton(
                        if (allDown) tr("إعادة تحميل الكل (${reciter.name})")
                        else tr("تحميل الكل (${reciter.name})"),
                        large = true, done = false
                    ) {
                        // A partial set starts downloading right away. A full set only switches
                        // the card to the confirm view, so nothing already stored is fetched again
                        // by a single tap.
                        if (allDown) confirmAll = true else Downloads.downloadAll(reciter.id)
                    }
                    Text(tr("$doneCount من ${CHAPTERS.size} سورة محمّلة بهذا الشيخ"), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                } else {
                    Text(trf("سيتم إعادة تحميل جميع السور ({0} سورة) من الإنترنت. هل تريد المتابعة؟", CHAPTERS.size), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Pill(tr("تأكيد"), bg = acc, fg = Color.White, modifier = Modifier.clickable {
                            // Resetting the flag first returns the card to its button view
                            // whatever downloadAll does.
                            confirmAll = false
                            Downloads.downloadAll(reciter.id)
                        })
                        Pill(tr("إلغاء"), modifier = Modifier.clickable { confirmAll = false })
                    }
                }
            }
            OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tr("ابحث عن سورة"), fontFamily = cairo) })
        }
    }
}
