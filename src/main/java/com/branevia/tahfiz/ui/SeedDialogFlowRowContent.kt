/*
 * Renders one fixed-width tile for each crop in Farm.crops whose kind matches the shared kind
 * state. Because kind and all are MutableState, changing either from outside updates what is shown
 * and what is sent on a tap. A crop at or below level gets a tappable tile that passes it and the
 * current all flag to onPick. Any other crop gets a dimmed, disabled tile with a lock and its
 * level. Content needs FlowRowScope, so it can only be called inside a FlowRow's content.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Crop
import com.branevia.tahfiz.data.CropKind
import com.branevia.tahfiz.data.Farm

/**
 * The opt-in is required because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class SeedDialogFlowRowContent(private val kind: MutableState<CropKind>, private val level: Int, private val onPick: (Crop, Boolean) -> Unit, private val all: MutableState<Boolean>) {
    @Composable
    fun FlowRowScope.Content() {
        // Reading kind.value here ties the tiles to that state, so switching kind rebuilds the
        // set; if no crop matches, nothing is emitted.
        Farm.crops.filter { it.kind == kind.value }.forEach { c ->
            // Crops above the player's level are shown locked and can't be picked.
            val ok = c.level <= level
            Column(
                Modifier
                    .width(92.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (ok) C.goldSoft else C.line)
                    .alpha(if (ok) 1f else 0.6f)
                    .clickable(enabled = ok) { onPick(c, all.value) }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(if (ok) c.emoji else "🔒", fontSize = 32.sp)
                // One line only, so long names stay inside the 92 dp tile.
                Text(c.name, fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = cairo, textAlign = TextAlign.Center, maxLines = 1)
                if (ok) {
                    // The time shown is stageMin times three, so a crop with stageMin 10 shows
                    // mins(30).
                    Text("💰 ${ar(c.seed)} • ⏳ ${mins(c.stageMin * 3)}", fontSize = 10.sp, fontFamily = cairo)
                    Text(trf("يُباع بـ {0}", ar(c.sell)), fontSize = 10.sp, fontFamily = cairo, color = C.ok)
                } else Text(trf("مستوى {0}", ar(c.level)), fontSize = 11.sp, fontFamily = cairo)
            }
        }
    }
}
