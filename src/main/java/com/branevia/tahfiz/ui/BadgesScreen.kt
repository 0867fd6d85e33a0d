/*
 * Lists every badge in Rewards.badges for the current profile. Earned ones show a full-opacity
 * emoji on a gold card with a tick; the rest are dimmed and locked. The earned set is worked out
 * once per composition from the stored badge ids plus each badge's live test. The header pill
 * shows that count against the total, and the bottom bar marks this route.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Rewards
import com.branevia.tahfiz.data.Store

/** Every badge, the profile's earned ones marked. */
@Composable
fun BadgesScreen() {
    // With no current profile nothing is drawn.
    val p = Store.state.current ?: return
    // Earned: awarded already, or its rule met by the profile as it is now.
    val earned = Rewards.badges.filter { it.id in p.badges || it.test(p) }.map { it.id }.toSet()
    Column(Modifier.fillMaxSize()) {
        // The earned set is filtered from Rewards.badges, so stored ids missing from that list are
        // not counted and the pill never exceeds the total: with 10 badges, 3 stored and 1 more
        // passing its test, it reads 4 of 10.
        Header(tr("🏅 أوسمتي"), { Nav.back() }) { Pill(ar(earned.size) + "/" + ar(Rewards.badges.size), Color.White) }
        // weight(1f) makes the list fill the space between the header and the bottom bar, so the
        // bar stays at the bottom however many badges there are.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(Rewards.badges, key = { it.id }) { b ->
                val got = b.id in earned
                Card(Modifier.fillMaxWidth(), color = if (got) C.goldSoft else Color.White) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(b.emoji, Modifier.alpha(if (got) 1f else .3f), fontSize = 36.sp)
                        Column(Modifier.weight(1f)) {
                            Text(b.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                            Text(b.desc, color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                        }
                        Text(if (got) "✅" else "🔒", fontSize = 22.sp)
                    }
                }
            }
        }
        BottomBar(Route.Badges)
    }
}
