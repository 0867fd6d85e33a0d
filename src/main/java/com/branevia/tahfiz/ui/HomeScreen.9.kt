package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.Profile
import kotlinx.coroutines.delay

// One farm ping per process.
private var farmCalled = false

@Composable
fun FarmCallCard(profile: Profile) {
    // Recomputed only when the profile or its points change, so other recompositions reuse the
    // last message.
    val msg = remember(profile.id, profile.points) { Farm.attention(profile) }
    // The farm sings for attention once per process.
    LaunchedEffect(msg) {
        if (msg != null && !farmCalled) {
            // Set before the delay: if msg changes within 700 ms, this effect is cancelled and the
            // sound is not retried.
            farmCalled = true
            delay(700)
            // A message starting with the sheep emoji plays the hungry-sheep sound; any other
            // plays water.
            Sound.sfx(if (msg.startsWith("🐑")) Sfx.SHEEP_HUNGRY else Sfx.WATER)
        }
    }
    // No message means no card at all.
    if (msg == null) return
    Card(
        Modifier.fillMaxWidth(),
        color = C.goldSoft,
        onClick = { Nav.go(Route.Garden) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🚜", fontSize = 32.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(msg, fontWeight = FontWeight.Bold, fontFamily = cairo, fontSize = 15.sp)
                Text(
                    profile.g(tr("سمّع آيات لتجمع 💰 وتعتني بمزرعتك"), tr("سمّعي آيات لتجمعي 💰 وتعتني بمزرعتك")),
                    color = C.muted, fontFamily = cairo, fontSize = 12.sp,
                )
            }
        }
    }
}
