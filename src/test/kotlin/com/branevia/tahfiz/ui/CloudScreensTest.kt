package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.AppState
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Settings
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.screenTexts
import com.branevia.tahfiz.stateOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud jobs through their screens, against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class CloudScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun settingsBackupCodeRestoresProfilesAndFarmOnAFreshInstall() {
        val kid = Profile(name = "Sara", kind = Kind.CHILD); val mum = Profile(name = "Huda", kind = Kind.ADULT)
        Store.update { stateOf(kid, mum) }
        Farm.open(kid.id); Farm.update { it.copy(harvests = 5) }
        var code = ""
        launchApp(stateOf(kid, mum), Route.Settings).use {
            rule.waitText("إنشاء كود النقل"); rule.waitLanguagePills()
            click("إنشاء كود النقل")
            rule.waitText("✅ تم حفظ نسخة من التقدّم")
            code = screenTexts(rule).firstNotNullOf { Regex("📲 كود النقل: ([A-Z]{5}-[0-9]{5})").find(it)?.groupValues?.get(1) }
            click("حفظ الآن")     // a second backup updates the same code
            rule.waitText("✅ تم حفظ نسخة من التقدّم")
            rule.onNodeWithText(trf("📲 كود النقل: {0}", code)).assertExists()
        }
        // A fresh install: no files, no stored code.
        File(ctx.filesDir, "state.json").delete(); File(ctx.filesDir, "farm").deleteRecursively(); Farm.reload()
        prefs.edit().clear().putBoolean("whatsnew_31", true).commit(); Cloud.init(ctx)
        launchApp(AppState()).use {
            rule.waitText("📲 عندك كود نقل من موبايل قديم؟")
            click("📲 عندك كود نقل من موبايل قديم؟ اضغط هنا")
            rule.onNode(hasSetTextAction()).performTextInput("12345-ABCDE")   // never issued: digits come last
            rule.onNodeWithText("استرجاع").performClick()
            rule.waitText("الكود غير صحيح، أو لا يوجد اتصال بالإنترنت")
            rule.onNode(hasSetTextAction()).performTextReplacement(code.lowercase().replace("-", " "))
            rule.onNodeWithText("استرجاع").performClick()
            rule.waitText("Huda")
            rule.onNodeWithText("Sara").assertExists()
        }
        assertEquals(listOf("Sara", "Huda"), Store.state.profiles.map { it.name })
        assertEquals(5, Farm.open(kid.id).harvests)
        assertEquals(code, Cloud.backupCode)
    }

    @Test fun heroesConsentSendsTheWeeksPointsAndTheBoardRanksTheKidsWithMeMarked() {
        val wk = Heroes.week()
        val sara = Profile(name = "Sara Amin", kind = Kind.CHILD, avatar = "🦊", ageGroup = "5-7", heroWeek = wk, heroPts = 40)
        val omar = Profile(name = "Omar", kind = Kind.CHILD, ageGroup = "5-7", heroAsked = true, heroWeek = wk, heroPts = 90)
        launchApp(stateOf(sara, omar).copy(settings = Settings(country = "SY"))).use {
            // The parents are asked once whether her first name may show on the board.
            rule.waitText("نعم، أظهِروا «Sara A.»")
            rule.onNodeWithText("نعم، أظهِروا «Sara A.»").performClick()
            assertTrue(Store.state.current!!.heroPublic)
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("— نقاطك", substring = true))
            rule.onNodeWithText(trf("— نقاطك {0} ⭐", ar(40)), substring = true).performClick()
            rule.waitText(trf("ترتيبك: {0} من {1}", ar(2), ar(2)))
            val t = screenTexts(rule)
            // Omar first (his name stays hidden), then her row, marked as hers.
            assertEquals(listOf("🥇", "🦁", "بطل", trf("{0} ⭐", ar(90)), "🥈", "🦊", "أنت 🌟", trf("{0} ⭐", ar(40))),
                t.subList(t.indexOf("🥇"), t.indexOf("🥇") + 8))
        }
        // What others see of her: the first name and initial she was allowed to show.
        rule.waitUntil(30_000) { fetchBoard("SY", "5-7", omar.heroId)?.top?.getOrNull(1)?.name == "Sara A." }
    }
}
