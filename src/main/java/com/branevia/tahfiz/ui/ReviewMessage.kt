/*
 * Composable callable that shows a centred, full-width notice that no review is due today. A
 * second line under it is picked from the profile's count of memorized ayat.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile

class ReviewMessage(private val profile: Profile) {

    @Composable
    operator fun invoke() {
        Text(
                text = trf(
                        "✅ لا توجد مراجعة مستحقة اليوم\n{0}",
                        tr(if (profile.memorizedAyat == 0) "ابدأ الحفظ أولاً"
                           else "أحسنت، حفظك ثابت!")
                ),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 17.sp,
                fontFamily = cairo,
                textAlign = TextAlign.Center
        )
    }
}
