package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store

// Header of the home screen: the greeting, the avatar, the account switch,
// the settings button and the stat pills.
@Composable
fun ProfileHeader(p: Profile) {
    val accent = LocalAccent.current
    // The header background fades from the accent colour to the same colour at 85% alpha.
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.85f))))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable { Nav.go(Route.EditProfile(p.id)) }) {
                AvatarBubble(p, 58.dp, Color.White)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the greeting column all width left after the avatar and the
            // settings icon, so the icon stays at the end of the row.
            Column(Modifier.weight(1f)) {
                // Child profiles get a different greeting, with p.g choosing one of two emoji
                // after the name.
                Text(
                    if (p.isChild()) trf("\u0623\u0647\u0644\u0627\u064b {0} {1}", p.name, p.g("\uD83D\uDC66", "\uD83D\uDC67"))
                    else trf("\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064A\u0643\u0645\u060C {0}", p.name),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo
                )
                // Switching account clears the selected profile in Store before navigating with
                // Nav.reset to the profile list.
                Text(tr("\u062A\u0628\u062F\u064A\u0644 \u0627\u0644\u062D\u0633\u0627\u0628"),
                    color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontFamily = Cairo,
                    modifier = Modifier.clickable { Store.select(null); Nav.reset(Route.Profiles) })
            }
            Text("\u2699\uFE0F", fontSize = 24.sp,
                modifier = Modifier.clip(CircleShape).clickable { Nav.go(Route.Settings) }.padding(6.dp))
        }
        Spacer(Modifier.height(10.dp))
        // The streak pill appears for every profile. If lastDay is two or more days before today,
        // it shows 0 rather than the stored streak.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Child profiles see points and stars; other profiles see their memorized ayat count
            // instead.
            if (p.isChild()) {
                Pill("\uD83D\uDCB0 " + ar(p.points), Color.White.copy(alpha = 0.95f))
                Pill("\u2B50 " + ar(p.totalStars), Color.White.copy(alpha = 0.95f))
            } else {
                Pill(trf("\uD83D\uDCD6 {0} \u0622\u064A\u0629 \u0645\u062D\u0641\u0648\u0638\u0629", ar(p.memorizedAyat)), Color.White.copy(alpha = 0.95f))
            }
            // The streak only counts if the last active day was today or yesterday
            Pill("\uD83D\uDD25 " + ar(if (p.lastDay >= Day.today() - 1) p.streak else 0), Color.White.copy(alpha = 0.95f))
        }
    }
}
