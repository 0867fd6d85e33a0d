/*
 * Opens the reading and mushaf screens at a surah for an adult profile, then checks page text,
 * reading settings, the surah index and playback. The scenario is kept in app so that close can
 * wait for Qcf's page-font fetches before closing it. Expected words come from Quran data, so the
 * checks follow the loaded text. Playback timing comes from ShadowMediaPlayer media info driven by
 * the main looper's clock.
 */
package com.branevia.tahfiz.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import java.time.Duration
import kotlinx.coroutines.sync.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ReadScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val adult = stateOf(Profile(name = "أحمد", kind = Kind.ADULT))
    private var app: ActivityScenario<MainActivity>? = null
    // A screen left open keeps its composition alive into the next test. Page-font fetches still
    // running write Qcf's state from their threads; one landing as the next test resets the main
    // looper can leave Compose never idle, so they finish first.
    @After fun close() {
        // Reads Qcf's private sem by reflection; the wait ends once four permits are available
        // again.
        val fetches = Qcf::class.java.getDeclaredField("sem").apply { isAccessible = true }.get(Qcf) as Semaphore
        rule.waitUntil(60_000) { fetches.availablePermits == 4 }
        rule.waitForIdle()
        app?.close()
    }

    /** Waits for a page to show [word] (under Robolectric a served page font fails its glyph check, so the plain page shows). */
    private fun ComposeTestRule.awaitText(word: String) = waitUntil(60_000) {
        // substring matches a word inside a longer text node, and the unmerged tree reaches child
        // nodes.
        onAllNodesWithText(word, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun readOpensTheSurahsPage() {
        app = launchApp(adult, route = Route.Read(19))
        settle(rule)
        rule.awaitText(Quran.surah(19).ayat[0].words[0].uthmani)
        rule.onNodeWithText(Quran.surah(19).title).assertIsDisplayed()
        // Surah 19's first page is shown as page 305 of 604.
        rule.onNodeWithText("صفحة ٣٠٥ من ٦٠٤").assertIsDisplayed()
    }

    @Test fun nightAndPaperChangeThePage() {
        app = launchApp(adult, route = Route.Read(1))
        settle(rule)
        // The ⋯ menu holds the night, paper and index options.
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("🌙 ليلي").performClick()
        assertTrue(Store.state.settings.readNight)
        rule.onNodeWithText("أبيض").performClick()
        // Choosing white paper turns night mode off and sets readPaper to 1.
        assertFalse(Store.state.settings.readNight)
        assertEquals(1, Store.state.settings.readPaper)
    }

    @Test fun theIndexJumpsToASurah() {
        app = launchApp(adult, route = Route.Read(1))
        settle(rule)
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("فهرس السور").performClick()
        val mulk = Quran.surah(67).title
        // Adding the vertical-range matcher narrows scroll-to-index nodes to one that reports a
        // vertical scroll range.
        rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(mulk))
        // Text with a click action picks the index row rather than other text showing the same
        // title.
        rule.onNode(hasText(mulk) and hasClickAction()).performClick()
        rule.awaitText(Quran.surah(67).ayat[0].words[0].uthmani)
        rule.onNodeWithText(mulk).assertIsDisplayed()
    }

    @Test fun mushafOpensOnTheSurahAndLetsGoOfPlaybackOnLeaving() {
        app = launchApp(adult, route = Route.Mushaf(36))
        settle(rule)
        rule.onNodeWithText("🎧 " + Quran.surah(36).title).assertIsDisplayed()
        rule.onNodeWithText(Quran.surah(36).ayat[0].words[0].uthmani, useUnmergedTree = true).assertIsDisplayed()
        // Going back while idle leaves the mushaf; afterwards Tilawa.onSurahEnd must be null.
        rule.runOnIdle { Nav.back() }
        rule.waitForIdle()
        assertNull(Tilawa.onSurahEnd)
    }

    @Test fun mushafPlaysTheSurahsTilawaWithTheAyahFollowingItsTimestamps() {
        // The stand-in's recitation: each ayah lasts 1200 ms; the player's clock is the looper's.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://api.quran.com/audio/6/112.mp3"), ShadowMediaPlayer.MediaInfo(4 * 1200, 0))
        app = launchApp(adult, route = Route.Mushaf(112))
        settle(rule)
        rule.onNodeWithText("استمع للسورة كاملة").performClick()
        // Idling the main looper on each poll lets the shadow player prepare and start.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); Tilawa.playing }
        rule.onNodeWithText("إيقاف مؤقت").assertIsDisplayed()
        assertEquals(112 to 1, Tilawa.surah to Tilawa.ayah)
        for (ayah in 2..4) {
            // Each 1200 ms step moves one ayah on: 2, then 3, then 4.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
            rule.waitForIdle()
            assertEquals(ayah, Tilawa.ayah)
        }
    }
}
