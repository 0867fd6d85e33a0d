/*
 * Builds the header item of a lazy list: an intro line, a row of reciter pills, a download summary
 * card and a search field. Its state is shared with callers through MutableState: pill clicks
 * write selectedReciter, and the text field reads and writes query. confirmAll and selectedReciter
 * are also passed on to TilawaDownloadsContent.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr

/** أعلى صفحة الاستماع: اختيار الشيخ + إحصاء التنزيلات + خانة البحث. */
class TilawaDownloadsItem(
private val selectedColor: Color,
private val selectedReciter: MutableState<Int>,
private val name: String,
private val doneCount: Int,
private val confirmAll: MutableState<Boolean>,
private val query: MutableState<String>
) {
/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable fun LazyItemScope.Content() {
Column(Modifier.padding(14.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) {
Text(
    tr("هؤلاء الشيوخ للتلاوة المتواصلة. حمّل السورة مرة واحدة لتسمعها كاملة بدون إنترنت."),
    color=C.muted,
    fontSize=13.sp,
    fontFamily=cairo
)
// horizontalScroll lets the reciter row grow wider than the screen, and rememberScrollState keeps
// its offset across recompositions.
Row(
    Modifier.horizontalScroll(rememberScrollState()),
    horizontalArrangement=Arrangement.spacedBy(6.dp),
    verticalAlignment=Alignment.Top
) {
    // selectedReciter.value is read during composition, so a click that changes it recomposes the
    // row and moves the highlight.
    for (r in Tilawa.reciters) {
        val reciterName=r.name
        val selected=r.id==selectedReciter.value
        // The two colour arguments swap: selectedColor then white for the chosen reciter, and
        // white then C.ink for every other one.
        Pill(
            reciterName,
            if(selected) selectedColor else Color.White,
            if(selected) Color.White else C.ink,
            Modifier.clickable { selectedReciter.value=r.id }
        )
    }
}
// name, doneCount, confirmAll and selectedReciter go to TilawaDownloadsContent unchanged.
Card(Modifier.fillMaxWidth()) { TilawaDownloadsContent(name, doneCount, confirmAll, selectedReciter) }
// The field shows query.value, and each edit writes it back at once, so the query state holds the
// current search text.
OutlinedTextField(query.value, { query.value=it }, Modifier.fillMaxWidth(), label={ Text(tr("بحث")) }, singleLine=true)
}
}
}
