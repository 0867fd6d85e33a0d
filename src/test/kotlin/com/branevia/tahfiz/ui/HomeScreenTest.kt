/*
 * Drives the home screens through the app for child and adult profiles built with stateOf. The
 * tests check goal and gift progress, the child's surah journey, the adult search and juz filter,
 * the all-surahs screen with voice search, and the heroes entry. The two extensions wait on the
 * Compose test rule for a text to appear, so that screens which load asynchronously have finished
 * before the next action. After each tap, the test reads where navigation landed from Nav.top.
 */
package com.branevia.tahfiz.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.AppState
import com.branevia.tahfiz.data.AyahStat
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.stateOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits for a text on screen. */
internal fun ComposeTestRule.waitText(text: String) {
    // Waits up to 120 s for any node containing the text as a substring, then waits for idle, so
    // the next action sees a settled layout.
    waitUntil(120_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
}

/**
 * Waits for Settings' language pills: they load off the main thread, and their arrival pushes
 * what lies below them down, so a click there aimed before it may land on nothing.
 */
internal fun ComposeTestRule.waitLanguagePills() = waitText("العربية")

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    // The home list is found as the one node that can scroll to an index, that is, a lazy list.
    private val list get() = rule.onNode(hasScrollToIndexAction())
    // Items far down a lazy list are not in the tree until scrolled to, so show scrolls to the
    // text before asserting it is displayed.
    private fun show(text: String) { list.performScrollToNode(hasText(text)); rule.onNodeWithText(text).assertIsDisplayed() }
    private val today = Day.today()

    @Test fun kidHomeJourneyGoalAndGift() {
        // Seven ayat of surah 1 at three stars each. With today's history at 3 and a daily goal of
        // 5, the screen reads 3 / 5; 4 total stars against a gift goal of 10 leaves 6 to go.
        val fatiha = (1..7).associate { "1:$it" to AyahStat(stars = 3, due = today + 30, last = today) }
        launchApp(stateOf(Profile(name = "سارة", kind = Kind.CHILD, girl = true, ayat = fatiha, surahs = mapOf(1 to 3),
            dailyGoal = 5, history = mapOf(today to 3), totalStars = 4, giftGoal = 10, giftName = "دراجة"))).use {
            rule.waitText("أهلاً سارة")
            show(trf("{0} / {1} آيات", ar(3), ar(5)))
            show(trf("🎁 بقي لك {0} نجمة لتحصل على: {1}", ar(6), "دراجة"))
            // Al-Fatiha is done, so An-Nas (next on Quran.kidsPath) is current; the path runs 12 past it.
            show("احفظ سورة الناس مع الشيخ")
            // Matching both texts on one node ties the three stars to the Fatiha row itself.
            list.performScrollToNode(hasText("سورة الفاتحة") and hasText("⭐⭐⭐"))
            list.performScrollToNode(hasText("سورة الناس") and hasText("▶"))
            show("أكمل السور لتفتح المزيد من الرحلة ✨")
            // One surah further along the path must be present while a later one is absent, which
            // checks that the path is cut off.
            rule.onNodeWithText("سورة العصر").assertExists()
            rule.onNodeWithText("سورة التكاثر").assertDoesNotExist()
            list.performScrollToNode(hasText("سورة الناس") and hasText("▶"))
            rule.onNode(hasText("سورة الناس") and hasText("▶")).performClick()
            // Tapping the current surah must open recitation with the route arguments 114, 1 and
            // 6.
            assertEquals(Route.Recite(114, 1, 6), Nav.top)
        }
    }

    @Test fun adultHomeSearchJuzAndGoal() {
        // Two ayat of surah 36 recorded today, so both the daily count and the surah count read 2,
        // out of 5 and out of 83 ayat.
        val yasin = (1..2).associate { "36:$it" to AyahStat(stars = 1, due = today + 1, last = today) }
        launchApp(stateOf(Profile(name = "أحمد", kind = Kind.ADULT, goalSurah = 36, dailyGoal = 5, ayat = yasin))).use {
            rule.waitText("السلام عليكم، أحمد")
            show(trf("حفظت اليوم {0} من {1} • في السورة {2} من {3} آية", ar(2), ar(5), ar(2), ar(83)))
            // The search helper replaces the field's text, so each query stands alone; it then
            // checks that one surah is listed and its neighbours are not.
            fun search(q: String, hit: String, vararg miss: String) {
                list.performScrollToNode(hasSetTextAction())
                rule.onNode(hasSetTextAction()).performTextReplacement(q)
                show(hit)
                miss.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            }
            search("36", "سورة يس", "سورة فاطر", "سورة الصافات")
            search("الكهف", "سورة الكهف", "سورة الإسراء", "سورة مريم")
            // A misspelt name must still find the same surah.
            search("الكهوف", "سورة الكهف", "سورة الإسراء", "سورة مريم")
            // The search is cleared first so that the juz filter alone decides the list.
            rule.onNode(hasSetTextAction()).performTextClearance()
            // Choosing juz 30 lists only its surahs: one of them is shown, while a surah from the
            // juz before and the first surah are absent.
            rule.onNodeWithText(trf("جزء {0}", ar(30))).performScrollTo().performClick()
            show("سورة النبإ")
            rule.onNodeWithText("سورة المرسلات").assertDoesNotExist()
            rule.onNodeWithText("سورة الفاتحة").assertDoesNotExist()
        }
    }

    @Test fun allSurahsOpensFromKidHomeAndARowOpensItsSurah() {
        launchApp(stateOf(Profile(name = "سارة", kind = Kind.CHILD, girl = true))).use { app ->
            rule.waitText("أهلاً سارة")
            list.performScrollToNode(hasText("اختر أي سورة من المصحف"))
            rule.onNodeWithText("اختر أي سورة من المصحف").performClick()
            rule.waitText("سور المصحف كلها")
            assertEquals(Route.AllSurahs, Nav.top)
            // Voice search: the recognizer's first result fills the search.
            rule.onNodeWithText("🎤").performClick()
            app.onActivity { a ->
                val req = generateSequence { shadowOf(a).nextStartedActivityForResult }
                    .first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
                // Two results are returned, and only the first is expected to fill the search.
                shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
                    Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("الكهف", "الكوثر")))
            }
            show("سورة الكهف")
            rule.onNodeWithText("سورة الكهف").performClick()
            assertEquals(Route.SurahInfo(18), Nav.top)
            // Turning the phone recreates the activity; the place is kept.
            app.recreate()
            assertEquals(Route.SurahInfo(18), Nav.top)
            rule.waitText("سورة الكهف")
        }
    }

    @Test fun heroesOpenFromTheKidHome() {
        val kid = Profile(name = "سارة", kind = Kind.CHILD, girl = true)
        // The country in settings decides which title the heroes screen shows, and the test checks
        // it through countryName.
        launchApp(stateOf(kid).copy(settings = com.branevia.tahfiz.data.Settings(country = "SY"))).use {
            rule.waitText("أهلاً سارة")
            list.performScrollToNode(hasText("— نقاطك", substring = true))
            rule.onNodeWithText("— نقاطك", substring = true).performClick()
            assertEquals(Route.Heroes, Nav.top)
            rule.waitText("🏆 أبطال " + countryName("SY"))
        }
    }
}
