/*
 * Draws one full-width row of four stat chips for a profile: ayat memorized, share of totalAyat
 * memorized, surahs held, and ayat due for review. Each number goes through ar or arS before
 * display, and each label goes through tr.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Profile
import java.util.Locale

class AdultHomeStats(
    private val profile: Profile,
    private val totalAyat: Int
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            StatChip("📖", ar(profile.memorizedAyat), tr("آية محفوظة"))
            // Float math avoids integer truncation, so 50 memorized of 1000 gives 5.0, shown as
            // "5.0". Locale.US forces a dot separator before arS converts the text.
            StatChip(
                // percentage with 1 decimal
                "📊",
                arS(String.format(Locale.US, "%.1f", profile.memorizedAyat * 100f / totalAyat)) + tr("٪"),
                tr("من القرآن")
            )
            StatChip("📗", ar(profile.surahs.size), tr("سورة كاملة"))
            StatChip("🔁", ar(profile.dueAyat().size), tr("للمراجعة"))
        }
    }
}
