/*
 * Builds the fixed header of the kid home list as one spaced column. It stacks the profile cards,
 * then a weekly leaderboard button shown only when Remote.heroes is on. After that come learn and
 * recite buttons for the current surah, a review button shown only when ayat are due, a
 * full-mushaf button, and the journey section title.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Remote
import com.branevia.tahfiz.data.Surah

internal class KidHomeItemContent(
    private val profile: Profile,
    private val path: List<Surah>,
    private val currentIdx: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NoticeBanner()
            HeroAgeCard(profile)
            HeroNameConsent(profile)
            BuddyCard(profile)
            RamadanCard(profile)
            PrayerCard(profile)
            FarmCallCard(profile)
            AlbumCard(profile)
            FamilyChallengeCard(profile)
            DailyGoalCard(profile)
            // Heroes leaderboard entry with this week's points
            if (Remote.heroes) {
                // The country is looked up only when the leaderboard is enabled, and that one
                // value supplies both the country name and the flag in the label.
                val country = Cloud.country()
                BigButton(trf("أبطال {0} {1} — نقاطك {2} ⭐", countryName(country), flag(country), ar(Heroes.weekPts(profile))), Modifier.fillMaxWidth(), C.gold, "🏆") { Nav.go(Route.Heroes) }
            }
            GiftCard(profile)
            // The path must not be empty and currentIdx must be within its bounds, or this lookup
            // throws; both buttons below act on this same surah.
            val cur = path[currentIdx]
            BigButton(trf("احفظ {0} مع الشيخ", cur.title), Modifier.fillMaxWidth(), emoji = "👂") { learnSurah(profile, cur) }
            BigButton(trf("سمّع {0} من حفظك", cur.title), Modifier.fillMaxWidth(), LocalAccent.current.copy(alpha = 0.8f), emoji = "🎤") { startSurah(profile, cur) }
            // Review only if some ayat are due
            val due = profile.dueAyat().size
            // The due count is the size of the list from dueAyat. At 0 the button is left out;
            // with 3 due ayat it shows, with 3 passed through ar.
            if (due > 0)
                BigButton(trf("مراجعة {0} آية", ar(due)), Modifier.fillMaxWidth(), C.gold, emoji = "🔁") { Nav.go(Route.Review) }
            BigButton(tr("اختر أي سورة من المصحف"), Modifier.fillMaxWidth(), Color(0xFF5B6B70), emoji = "📖") { Nav.go(Route.AllSurahs) }
            SectionTitle(tr("🗺️ رحلتي مع القرآن"))
        }
    }
}
