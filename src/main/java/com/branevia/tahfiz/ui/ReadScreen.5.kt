package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Ayah

/** 🔍 عرض مكبّر: صفحة كاملة قابلة للتمرير: تبدأ من الأعلى وتُتابع للأسفل بالتمرير. */
@Composable
fun LargePage(
    pageNumber: Int,
    look: Look,
    fontSize: Float,
    tajweed: Boolean,
    showNote: Boolean = false,
) {
    // pageNumber is 1-based, so page 1 reads index 0; a value outside 1..Pages.pages.size throws
    // before anything is drawn.
    val ayat: List<Ayah> = Pages.pages[pageNumber - 1]
    // Keyed on pageNumber, look and tajweed because pageText reads only those; ayat follows from
    // pageNumber, and fontSize changes only the rendering, so resizing reuses the cached text.
    val text = remember(pageNumber, look, tajweed) { pageText(ayat, tajweed, look) }
    val scroll = rememberScrollState()

    PageFrame(look) {
        // ✅ Column بسيطة تملأ الإطار، يبدأ المحتوى من الأعلى ويُتبع بالتمرير.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 24.dp)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (showNote) {
                Text(
                    tr("هذه الصفحة تحتاج إنترنت مرة واحدة لتظهر بخط مصحف المدينة — تُعرض الآن بالخط الكبير"),
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = look.frame, fontSize = 12.sp, fontFamily = cairo,
                    textAlign = TextAlign.Center,
                )
            }
            // lineHeight is in em, so it scales with fontSize: at 24sp each line is 1.90 × 24 =
            // 45.6sp tall.
            Text(
                text, color = look.ink, fontSize = fontSize.sp,
                fontFamily = quranFont, textAlign = TextAlign.Justify,
                lineHeight = (1.90).em,
            )
            Text(trf("— نهاية الصفحة {0} • اسحب إلى اليسار للصفحة التالية —", ar(pageNumber)), Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                color = look.frame, fontSize = 12.sp, fontFamily = cairo, textAlign = TextAlign.Center)
        }
        // 🔽 تلميح بسيط يختفي عند بلوغ نهاية الصفحة (scroll.canScrollForward = false).
        if (scroll.canScrollForward) {
            // Shown only while content remains below; reading canScrollForward here makes the hint
            // disappear once scrolling reaches the end.
            Box(Modifier.fillMaxSize().padding(bottom = 18.dp), contentAlignment = Alignment.BottomCenter) {
                Text(
                    tr("⬇ تابع القراءة للأسفل"),
                    Modifier
                        .background(look.frame.copy(alpha = 0.9f), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 14.sp, fontFamily = cairo,
                )
            }
        }
    }
}
