/*
 * Draws one picker row. The surah's number and dual name fill the width, its ayah count sits at
 * the end, and the whole row is the tap target.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah

/**
 * Renders one surah row of the picker. Tapping it hands the surah's id to [onPick]; the row of
 * the [current] surah is bold.
 */
@Composable
fun SurahPickItem(s: Surah, current: Int, onPick: (Int) -> Unit) {
        // clickable comes before padding, so the vertical 9dp padding also responds to taps.
        Row(
            Modifier.fillMaxWidth().clickable { onPick(s.id) }.padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the name all space the count leaves, pushing the count to the row's
            // end.
            Text(
                "${ar(s.id)}. ${s.dual}",
                Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = if (s.id == current) FontWeight.Bold else FontWeight.Normal,
                fontFamily = cairo
            )
            // Unweighted, so the count keeps its natural width and is never squeezed by long
            // names.
            Text(trf("{0} آية", ar(s.count)), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
        }
}
