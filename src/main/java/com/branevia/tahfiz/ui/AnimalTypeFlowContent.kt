/*
 * Draws one fixed-width tile for each entry of Farm.animalTypes inside the caller's FlowRow, which
 * wraps the tiles across lines. A type is unlocked when its required level is at or below the
 * given level. Unlocked tiles show price, feed and product details and pass taps to onBuy. Locked
 * tiles are dimmed, show a lock, ignore taps and list the level they need.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.AnimalType
import com.branevia.tahfiz.data.Farm

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.AnimalTypeFlowContent(
    level: Int,
    onBuy: (AnimalType) -> Unit,
) {
    Farm.animalTypes.forEach { a ->
        val unlocked = a.level <= level
        Column(
            modifier = Modifier
                .width(96.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (unlocked) C.goldSoft else C.line)
                .alpha(if (unlocked) 1f else 0.6f)
                .clickable(enabled = unlocked) { onBuy(a) }
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = if (unlocked) a.emoji else "🔒", fontSize = 32.sp)
            // A single line keeps a long name from wrapping inside the 96 dp width.
            Text(
                text = a.name, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                fontFamily = cairo, maxLines = 1,
            )
            if (unlocked) {
                Text(text = "💰 ${ar(a.price)} • 🌾 ${ar(a.feed)}", fontSize = 10.sp, fontFamily = cairo)
                Text(
                    text = trf("{0} كل {1}", a.productEmoji, mins(a.everyMin)),
                    fontSize = 10.sp, color = C.ok, fontFamily = cairo,
                )
            } else {
                // Locked tiles show the required level in place of price, feed and product
                // details.
                Text(text = trf("مستوى {0}", ar(a.level)), fontSize = 11.sp, fontFamily = cairo)
            }
        }
    }
}
