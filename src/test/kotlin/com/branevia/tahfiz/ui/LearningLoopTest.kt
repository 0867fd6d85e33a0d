/*
 * Drives the app under Robolectric through the learning loop. Each test seeds a profile with
 * stateOf, launches with launchApp (sometimes at a given route) and waits for known text. It then
 * clicks and checks Nav.top, Store data or files written to the cache. The celebration tests build
 * their SessionResult either directly or by feeding a ReciteSession one hearing per ayah and
 * calling finish, so the screen's text can be checked against the result. Every due date and
 * history day is an offset from today, so the outcomes do not depend on the run date.
 */
package com.branevia.tahfiz.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.TahfizApp
import com.branevia.tahfiz.asr.Heard
import com.branevia.tahfiz.asr.VoiceTape
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.AyahStat
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The learning loop's screens: a surah's card, the celebration, the review list and the adult's numbers. */
@RunWith(RobolectricTestRunner::class)
class LearningLoopTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read once per test instance; for example, today + 5 is a due date five days ahead.
     */
    private val today = Day.today()
    private val child = Profile(name = "سارة", kind = Kind.CHILD, girl = true)
    /**
     * The ayat map is keyed "surah:ayah", as the callers below build it.
     */
    private fun adult(ayat: Map<String, AyahStat> = emptyMap()) = Profile(name = "أحمد", kind = Kind.ADULT, ayat = ayat)
    private val app get() = ApplicationProvider.getApplicationContext<TahfizApp>()

    /** The chooser the app last opened, and the share inside it. */
    private fun shared(): Intent {
        // nextStartedActivity takes the most recent started intent off the shadow, so each call
        // uses up one share; the certificate test calls shared() once after each share button.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT; the !! fails the test if it is
        // missing.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test fun surahRowOpensItsCardThenLearnAndRecite() {
        // Ayat 1–2 of surah 112 have three stars and are due in five days; ayat 3–4 have no entry.
        launchApp(stateOf(adult((1..2).associate { "112:$it" to AyahStat(stars = 3, due = today + 5) }))).use {
            rule.waitText("السلام عليكم، أحمد")
            // The surah row may be off screen, so the lazy list is scrolled until it appears.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("سورة الإخلاص"))
            rule.onNodeWithText("سورة الإخلاص").performClick()
            assertEquals(Route.SurahInfo(112), Nav.top)
            rule.onNodeWithText(trf("{0} آية • {1} • الجزء {2}", ar(4), "مكية", ar(30))).assertIsDisplayed()
            // The card counts two of the four ayat as memorised, matching the two seeded entries.
            rule.onNodeWithText(trf("{0} / {1} آيات", ar(2), ar(4))).assertIsDisplayed()
            // Learning starts at the first ayah not memorised; reciting takes the whole short surah.
            rule.onNodeWithText("احفظ سورة الإخلاص مع الشيخ").performClick()
            // Learning starts at ayah 3 because 1–2 are seeded, and it runs to ayah 4, the surah's
            // last.
            assertEquals(Route.Learn(112, 3, 4), Nav.top)
            // Goes back to the card before the recite button is used.
            rule.onNodeWithText("→").performClick()
            rule.onNodeWithText("سمّع سورة الإخلاص من حفظك").performScrollTo().performClick()
            assertEquals(Route.Recite(112, 1, 4), Nav.top)
        }
    }

    @Test fun aFinishedRecitationCelebratesItsStarsPointsBadgesAndFireworks() {
        launchApp(stateOf(child), route = Route.Recite(114, 1, 6)).use { sc ->
            settle(rule)
            // An-Nas heard ayah by ayah without a slip, then finished as ReciteScreen does.
            val s = ReciteSession(114, 1, 6, false, child.id)
            s.ayat.indices.forEach { i ->
                val end = if (i + 1 < s.ayat.size) s.ayahStart[i + 1] else s.words.size
                // Each hearing is the words' norm forms joined by spaces, with no alternatives,
                // not live and not cut.
                s.onHeard(Heard((s.ayahStart[i] until end).joinToString(" ") { s.words[it].norm }, emptyList(), false, false, 0))
            }
            assertTrue(s.finished)
            val r = s.finish()
            // The route is swapped on the activity's thread, so the celebration replaces the
            // recite screen.
            sc.onActivity { Nav.replace(Route.Celebrate(r)) }
            rule.waitText("💰 +" + ar(r.points))
            assertEquals(3, r.stars)
            // Two nodes show three stars.
            rule.onAllNodesWithText("⭐⭐⭐").assertCountEquals(2)   // the stars, and the perfect-ayat chip
            rule.onNodeWithText("سارة " + trf("أتمّت حفظ {0}", "سورة الناس")).performScrollTo().assertIsDisplayed()
            rule.onNodeWithText(ar(6)).performScrollTo().assertIsDisplayed()   // six perfect ayat
            // Three fireworks are expected; the third is scrolled into view to prove it is drawn.
            rule.onAllNodesWithText("🎆").assertCountEquals(3)[2].performScrollTo().assertIsDisplayed()
            rule.onNodeWithText("أول سورة").performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun celebrationSharesTheCertificateAndTheVoice() {
        // The tape holds 16000 × 4 = 64000 samples, four seconds at 16 kHz, cycling 0..199.
        VoiceTape.begin(); VoiceTape.add(ShortArray(16000 * 4) { (it % 200).toShort() }, 16000 * 4); VoiceTape.end()
        // A result for surah 114, ayat 1–3, with the 26 points checked below; it is not a full
        // surah.
        val r = SessionResult(114, 1, 3, false, 2, 26, 2, 0, 1, false, emptyList(), false)
        launchApp(stateOf(child), route = Route.Celebrate(r)).use {
            settle(rule)
            rule.onNodeWithText("💰 +" + ar(26)).assertIsDisplayed()
            // This result shows no fireworks.
            rule.onAllNodesWithText("🎆").assertCountEquals(0)
            rule.onNodeWithText("شارك الشهادة").performScrollTo().performClick()
            val cert = File(app.cacheDir, "share/certificate.png")
            // The certificate is written to the cache's share folder before it is shared.
            assertTrue(cert.length() > 0)
            shared().let { assertEquals("image/png", it.type); assertEquals("certificate.png", it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment) }
            rule.onNodeWithText("اسمع صوتك").performScrollTo().performClick()
            val wav = File(app.cacheDir, "share/tilawa_114_1_3.wav")
            // A 44-byte WAV header plus two bytes per 16-bit sample: 44 + 64000 × 2 = 128044
            // bytes.
            assertEquals(44L + 16000 * 4 * 2, wav.length())
            assertEquals("RIFF", wav.readBytes().copyOf(4).decodeToString())
            shared().let {
                assertEquals("audio/wav", it.type)
                val uri = it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
                // The shared URI's authority is the package name plus ".share", and its last
                // segment is the file's name.
                assertEquals(app.packageName + ".share", uri.authority); assertEquals(wav.name, uri.lastPathSegment)
            }
            // Not the whole surah yet: on to the next part.
            rule.onNodeWithText(trf("أكمل: الآيات {0}–{1}", ar(1), ar(6))).performScrollTo().performClick()
            assertEquals(Route.Recite(114, 1, 6), Nav.top)
        }
    }

    @Test fun reviewListsTheAyatDueAndRecitesThemAsAReview() {
        // due = today − it + 1 puts ayah 1 due today, ayah 2 yesterday and ayah 3 two days ago, so
        // all three are due; ayat 4–6 fall in the future.
        val ayat = (1..3).associate { "114:$it" to AyahStat(stars = 2, due = today - it + 1) } +
            (4..6).associate { "114:$it" to AyahStat(stars = 3, due = today + 3) } +
            mapOf("113:2" to AyahStat(stars = 1, due = today), "112:1" to AyahStat(stars = 3, due = today + 1),
                "1:1" to AyahStat(stars = 0, due = 0))
        launchApp(stateOf(adult(ayat)), route = Route.Review).use {
            rule.waitText("سورة الناس")
            rule.onNodeWithText(trf("مراجعة {0} آية", ar(3))).assertIsDisplayed()
            // 113:2 is due alone, so it shows as the one-ayah range 2–2.
            rule.onNodeWithText(trf("الآيات {0}–{1}", ar(2), ar(2))).assertIsDisplayed()
            rule.onNodeWithText("سورة الفلق").assertIsDisplayed()
            // 112:1 falls due tomorrow, so Al-Ikhlas is not listed.
            rule.onNodeWithText("سورة الإخلاص").assertDoesNotExist()
            // 1:1 has zero stars, and even with due 0 it is not listed.
            rule.onNodeWithText("سورة الفاتحة").assertDoesNotExist()
            rule.onNodeWithText(trf("الآيات {0}–{1}", ar(1), ar(3))).performClick()
            // Tapping An-Nas's range opens Recite on ayat 1–3 marked as a review.
            assertEquals(Route.Recite(114, 1, 3, review = true), Nav.top)
        }
    }

    @Test fun reviewWithNothingDueSaysSo() {
        // The only ayah falls due in two days, so the list is empty.
        launchApp(stateOf(adult(mapOf("114:1" to AyahStat(stars = 3, due = today + 2)))), route = Route.Review).use {
            rule.waitText("✅ لا توجد مراجعة مستحقة اليوم")
            rule.onNodeWithText("أحسنت، حفظك ثابت!", substring = true).assertIsDisplayed()
        }
    }

    @Test fun statsTabShowsStreakAndHistory() {
        // History maps a day to a count: today 7, yesterday 3, five days ago 12 and thirty days
        // ago 50.
        val p = adult().copy(streak = 4, bestStreak = 9, lastDay = today, perfectSurahs = 2,
            history = mapOf(today to 7, today - 1 to 3, today - 5 to 12, today - 30 to 50))
        launchApp(stateOf(p)).use {
            rule.waitText("السلام عليكم، أحمد")
            rule.onNodeWithText("إحصائيات").performClick()
            assertEquals(Route.Stats, Nav.top)
            // The streak of 4 and the best streak of 9 are both shown.
            rule.onNodeWithText(ar(4)).assertIsDisplayed()
            rule.onNodeWithText(ar(9)).assertIsDisplayed()
            // The last 14 days: the day a month ago is not among them.
            rule.onNodeWithText(trf("آخر {0} يوماً: {1} آية", ar(14), ar(22))).performScrollTo().assertIsDisplayed()
            listOf(7, 3, 12).forEach { rule.onNodeWithText(ar(it)).performScrollTo().assertIsDisplayed() }
        }
    }
}
