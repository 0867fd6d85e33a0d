/*
 * Adds one tappable picker row per surah to a lazy list. The caller owns both state holders, so
 * the click handler's writes are how the chosen surah and the closed picker reach the dialog.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah

// Surah picker rows of the goal dialog: tapping a row selects the surah and closes the picker.
internal fun LazyListScope.goalDialogItemContent(
    items: List<Surah>,
    surahDelegate: MutableIntState,
    pickDelegate: MutableState<Boolean>,
) {
    // trf fills {0}, {1} and {2} in order. clickable comes before padding, so the vertical padding
    // is part of the tap area.
    items(items) { s ->
        Text(
            trf("{0}. {1} ({2} آية)", ar(s.id), s.dual, ar(s.count)),
            Modifier.fillMaxWidth().clickable { surahDelegate.intValue = s.id; pickDelegate.value = false }.padding(vertical = 8.dp),
            fontSize = 15.sp, fontFamily = cairo
        )
    }
}
