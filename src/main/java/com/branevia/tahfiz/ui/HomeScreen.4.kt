package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile

@Composable
private fun DailyGoalCard(profile: Profile) {
    // Read once so the title, counter and bar all use the same value.
    val done = profile.today()
    Card(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(if (done >= profile.dailyGoal) "🎯 أتممت هدف اليوم!" else "🎯 هدف اليوم"),
                    Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    fontFamily = cairo
                )
                Text(trf("{0} / {1} آيات", ar(done), ar(profile.dailyGoal)),
                    color = C.muted, fontFamily = cairo)
            }
            Spacer(Modifier.height(8.dp))
            // Goes above 1 once the goal is passed. For example, 15 verses against a goal of 10
            // gives 1.5.
            ProgressBar(done.toFloat() / profile.dailyGoal,
                color = if (done >= profile.dailyGoal) C.ok else localAccent.current)
        }
    }
}

@Composable
private fun GiftCard(profile: Profile) {
    // Hides the card when no gift is set, and guarantees giftGoal is positive for the division in
    // the progress bar below.
    if (profile.giftGoal <= 0 || profile.giftName.isBlank()) return
    // Goes to zero or below once progress meets or passes the goal. For example, goal 10 with
    // progress 12 gives -2, and the text then shows the earned message.
    val left = profile.giftGoal - profile.giftProgress
    Card(Modifier.fillMaxWidth(), container = C.goldSoft) {
        Column {
            Text(
                if (left <= 0) trf("🎁 مبروك! استحققت هديتك: {0}", profile.giftName)
                else trf("🎁 بقي لك {0} نجمة لتحصل على: {1}", ar(left), profile.giftName),
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo
            )
            Spacer(Modifier.height(8.dp))
            ProgressBar(profile.giftProgress.toFloat() / profile.giftGoal, color = C.gold)
        }
    }
}
