package com.branevia.tahfiz.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Weekly challenge: the whole family competes over the same week
 * (Saturday → Friday). The score is read from each profile's history.
 */
object FamilyChallenge {

    /** Points given to a week's champion. */
    const val PRIZE = 50

    /** First day (Saturday) of the week that contains `d`, as an epochDay. */
    fun weekStart(d: LocalDate = LocalDate.now()): Long {
        var day = d
        // Walks back at most six days. For a Wednesday, it steps back four days to Saturday.
        while (day.dayOfWeek != DayOfWeek.SATURDAY) day = day.minusDays(1)
        return day.toEpochDay()
    }

    fun score(p: Profile, start: Long): Int =
        (start until start + 7).sumOf { p.history[it] ?: 0 }

    fun ranking(start: Long = weekStart()): List<Pair<Profile, Int>> =
        Store.state.profiles.map { it to score(it, start) }
            .sortedByDescending { it.second }

    /**
     * Awards the champion's points once, as soon as a week is over. Without
     * a real winner (a zero score on top, or a tie on top), the week passes
     * without a winner. Only child profiles receive the points, via
     * Store.updateProfile.
     * Returns the id of the past week's champion, if there is one.
     */
    fun awardLastWeek(prefs: SharedPreferences): String? {
        val lastWeek = weekStart() - 7
        // The stored value is the start of the last week already settled. A later or equal value
        // returns the cached winner, so points are granted at most once per week.
        if (prefs.getLong("challenge_awarded", 0L) >= lastWeek) {
            return prefs.getString("challenge_winner", null)
        }
        val ranking = ranking(lastWeek)
        // The past week is settled once and for all: even without a winner
        // (a zero score, a tie on top…), the decision is not taken again on
        // each opening.
        prefs.edit().putLong("challenge_awarded", lastWeek).apply()
        // With no profiles, the week is still marked settled and returns null.
        val top = ranking.firstOrNull() ?: return null
        if (top.second == 0 || (ranking.size > 1 && ranking[1].second == top.second)) {
            prefs.edit().remove("challenge_winner").apply()
            return null
        }
        val winner = top.first
        prefs.edit().putString("challenge_winner", winner.id).apply()
        if (winner.isChild)
            Store.updateProfile(winner.id) { it.copy(points = it.points + PRIZE) }
        return winner.id
    }
}

/**
 * 🏆 بطاقة تحدي الأسبوع العائلي: ترتيب أفراد العائلة وفائز الأسبوع الماضي.
 * لا تظهر إلا إذا كان هناك ملفّان على الأقل.
 */
@Composable
fun FamilyChallengeCard(p: Profile) {
    // With fewer than two profiles the card renders nothing, and it returns before the
    // LaunchedEffect, so no award check runs either.
    if (Store.state.profiles.size < 2) return
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    // رصد فوز الأسبوع السابق (مرّة عند الفتح)
    LaunchedEffect(Unit) { FamilyChallenge.awardLastWeek(prefs) }
    val ranking = FamilyChallenge.ranking()
    // This is a plain read during composition and is not observed. A winner written by
    // awardLastWeek appears only when the card next recomposes for another reason.
    val winnerId = prefs.getString("challenge_winner", null)
    Card(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("👨‍👩‍👧 تحدّي العائلة هذا الأسبوع"),
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
            // Only a child profile sees the extra reward of 50 appended to the star.
            Text(trf("من يسمّع آيات أكثر حتى الجمعة؟ الفائز يأخذ النجمة الذهبية 🌟{0}",
                if (p.isChild) trf(" و{0} 💰", ar(FamilyChallenge.PRIZE)) else ""),
                color = C.muted, fontSize = 12.sp, fontFamily = cairo)
            // Only the first five entries are shown, in the order ranking() returns.
            ranking.take(5).forEachIndexed { i, (member, count) ->
                Row(modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (member.id == p.id) LocalAccent.current.copy(alpha = 0.12f)
                        else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A medal needs both a top-three position and at least one verse, so members
                    // at zero get a bullet. The i < 3 test also keeps the index inside the
                    // three-item list.
                    val medal = if (count > 0 && i < 3) listOf("🥇", "🥈", "🥉")[i] else "•"
                    Text(medal, fontSize = 16.sp, modifier = Modifier.width(24.dp))
                    Text(member.avatar, fontSize = 20.sp)
                    Text(member.name + (if (member.id == winnerId) " 🌟" else ""),
                        fontWeight = FontWeight.Bold, fontFamily = cairo,
                        fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(trf("{0} آية", ar(count)), color = C.muted,
                        fontSize = 13.sp, fontFamily = cairo)
                }
            }
            if (winnerId != null) {
                // The stored id may match no current profile, for example after one is removed. In
                // that case the line is skipped.
                val wName = Store.state.profiles.find { it.id == winnerId }?.name
                if (wName != null) {
                    Text(trf("🌟 فائز الأسبوع الماضي: {0}", wName),
                        color = C.muted, fontSize = 12.sp, fontFamily = cairo)
                }
            }
        }
    }
}
