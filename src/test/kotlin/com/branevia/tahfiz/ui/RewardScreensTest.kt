package com.branevia.tahfiz.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.data.AyahStat
import com.branevia.tahfiz.data.CropKind
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.stateOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The kids' reward screens through the app. The farm tests let Robolectric instrument the app's
 * packages, so the farm's System.currentTimeMillis() follows ShadowSystemClock.
 */
@RunWith(RobolectricTestRunner::class)
class RewardScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun kid(points: Int = 0, ayat: Map<String, AyahStat> = emptyMap(), owned: Set<String> = emptySet()) =
        Profile(name = "سارة", kind = Kind.CHILD, girl = true, points = points, ayat = ayat, owned = owned,
            history = mapOf(Day.today() to 10))

    private var app: ActivityScenario<MainActivity>? = null
    @After fun close() { app?.close() }

    /** Opens [route] and waits for [shown] (settle() can't be used: some screens draw 📖). */
    private fun open(p: Profile, route: Route, shown: String) {
        app = launchApp(stateOf(p), route = route)
        rule.waitUntil(120_000) { rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }

    private fun coins() = Store.state.current!!.points
    /** Moves the farm's clock; the screen's ticker (every 4 s) then shows what grew. */
    private fun later(min: Long) { ShadowSystemClock.advanceBy(Duration.ofMinutes(min)); rule.mainClock.advanceTimeBy(5_000) }

    @Test @Config(qualifiers = "w400dp-h1400dp", instrumentedPackages = ["com.branevia.tahfiz.data", "com.branevia.tahfiz.ui"])
    fun farmGrowsSellsRaisesAndDelivers() {
        open(kid(points = 200), Route.Garden, "المخزن")
        val day = Day.today()
        // Today's first order asks for 2 or 3 of one crop: that crop is grown.
        val order = Farm.orders(day, 1)[0]; val (id, n) = order.need.entries.single()
        val crop = Farm.crop(id)!!
        fun pick() { if (crop.kind == CropKind.FLOWER) rule.onNodeWithText("🌷 ورود").performClick(); rule.onNodeWithText(crop.emoji).performClick() }
        // One seed on an empty plot, then seeds on every other open plot.
        rule.onAllNodesWithText("➕")[0].performClick(); pick()
        assertEquals(id, Farm.state.plots[0].crop); assertEquals(200 - crop.seed, coins())
        rule.onAllNodesWithText("➕")[0].performClick()
        rule.onNode(isToggleable()).performClick(); pick()
        assertEquals(7, Farm.state.plots.count { it.crop == id }); assertEquals(200 - 7 * crop.seed, coins())
        // Watering costs a coin a plot; after the crop's three stages it is ripe and harvested.
        repeat(7) { rule.onAllNodesWithText("💧")[0].performClick() }
        assertEquals(193 - 7 * crop.seed, coins())
        later(Farm.readyMin(id) + 1L)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(crop.emoji).fetchSemanticsNodes().size == 7 }
        repeat(7) { rule.onAllNodesWithText(crop.emoji)[0].performClick() }
        assertEquals(7, Farm.state.barn[id])
        // The market pays today's price.
        var c0 = coins()
        rule.onNodeWithText("المخزن").performClick()
        rule.onNodeWithText("بِع").performClick()
        assertEquals(c0 + Farm.priceToday(id, day, 1), coins()); assertEquals(6, Farm.state.barn[id])
        rule.onNodeWithText("إغلاق").performClick()
        // The order: its crops leave the storehouse and its coins come in.
        c0 = coins()
        rule.onNodeWithText("الطلبات").performClick()
        rule.onAllNodesWithText("سلّم 🚚")[0].performClick()
        assertTrue(Farm.doneToday(order, day)); assertEquals(c0 + order.coins, coins()); assertEquals(6 - n, Farm.state.barn[id])
        rule.onNodeWithText("إغلاق").performClick()
        // An animal: bought, fed, and its product collected when ready.
        c0 = coins()
        rule.onNodeWithText("🛒 اشترِ حيوانات").performClick()
        rule.onNodeWithText("🐈").performClick()
        assertEquals(1, Farm.state.animals.size); assertEquals(c0 - 30, coins())
        rule.onNodeWithText("🐈").performClick()
        assertEquals(c0 - 31, coins())
        later(61)
        rule.onNodeWithText("🐈").performClick()
        assertEquals(1, Farm.state.barn["luck"])
    }

    @Test @Config(qualifiers = "w400dp-h1400dp")
    fun farmKeepsHigherPlotsLockedAndRefusesSeedsWithoutCoins() {
        open(kid(points = 7), Route.Garden, "المخزن")
        // Level 1 opens 7 plots; the 8th needs level 2.
        rule.onNodeWithText("🔒").performClick()
        rule.onNodeWithText("🔒 تُفتح هذه الأرض في المستوى ٢").assertIsDisplayed()
        assertNull(Farm.state.plots[7].crop)
        // A tomato seed costs 8 coins: with 7 it is refused.
        rule.onAllNodesWithText("➕")[0].performClick()
        rule.onNodeWithText("🍅").performClick()
        assertTrue(Farm.state.plots.all { it.crop == null }); assertEquals(7, coins())
    }

    @Test fun shopSellsWhatPointsPayFor() {
        open(kid(points = 100, owned = setOf("av_fox")), Route.Shop, "🛍️ المتجر")
        rule.onAllNodesWithText("🦅").assertCountEquals(0)   // boys only
        rule.onNodeWithText("🐼").performClick()
        rule.onNodeWithText("اشترِ").performClick()
        rule.onNodeWithText("👍").performClick()
        Store.state.current!!.let { assertEquals(60, it.points); assertTrue("av_panda" in it.owned); assertEquals("🐼", it.avatar) }
        rule.onNodeWithText("🦊").performClick()
        Store.state.current!!.let { assertEquals("🦊", it.avatar); assertEquals(60, it.points) }
        // The crown costs 100: only «حسناً», nothing bought.
        rule.onNodeWithText("👑").performScrollTo().performClick()
        rule.onNodeWithText("حسناً").performClick()
        Store.state.current!!.let { assertEquals(60, it.points); assertFalse("hat_crown" in it.owned) }
    }

    @Test fun badgesMarkWhatTheProfileEarned() {
        open(Store.recordAyah(kid(), "1:1", 3), Route.Badges, "🏅 أوسمتي")
        rule.onNodeWithText(ar(1) + "/" + ar(14)).assertIsDisplayed()
        rule.onNodeWithText("أول آية").assertIsDisplayed()
        rule.onAllNodesWithText("✅").assertCountEquals(1)
    }

    @Test fun albumShowsTheStickerOfASurahDone() {
        open(kid(ayat = (1..4).associate { "112:$it" to AyahStat(stars = 3) }), Route.Album, "📒 ألبوم ملصقات السور")
        rule.onNodeWithText(ar(1) + "/" + ar(114)).assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("☝️"))
        rule.onNodeWithText("☝️").assertIsDisplayed()
    }
}
