/*
 * Exercises the Downloads screen and related audio and font fetching through the running app on
 * Robolectric, all for one child profile. Most tests open a tab, pick a reciter and type a surah
 * number to narrow the list. They then press download, poll the screen's texts until the row's
 * state label changes, and afterwards check the files on disk. One test hides a reciter's folder
 * from the server to force the retry state, and another replaces the Mushaf page data by
 * reflection before opening the reader. Each test stores its scenario in app so close() shuts it.
 */
package com.branevia.tahfiz.ui

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.screenTexts
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null
    /**
     * Closes whichever scenario the test launched; if a test never launched one, app stays null
     * and nothing happens.
     */
    @After fun close() { app?.close() }
    private val state = stateOf(Profile(name = "سارة", kind = Kind.CHILD, girl = true))
    /**
     * The list is found as the single node with a scroll action, so a second scrollable on screen
     * would make this lookup fail.
     */
    private val list get() = rule.onNode(hasScrollAction())
    private val files get() = ApplicationProvider.getApplicationContext<Application>().filesDir

    /** Opens the Downloads tab [tab] with [reciter] picked and the list narrowed to surah [sid]. */
    private fun open(tab: String, reciter: String, sid: Int) {
        app = launchApp(state, route = Route.Downloads)
        settle(rule)
        rule.onNodeWithText(tab).performClick()
        rule.onNodeWithText(reciter).performClick()
        // The surah number is typed as plain digits, for example 78, which narrows the list to
        // that surah; its download button is then scrolled into view.
        rule.onNode(hasSetTextAction()).performTextInput("$sid")
        list.performScrollToNode(hasText("⬇ تحميل"))
    }

    @Test fun downloadsListsEverySurahWithItsStateAndSearchNarrowsIt() {
        app = launchApp(state, route = Route.Downloads)
        settle(rule)
        rule.onNodeWithText("تحميل أصوات الشيوخ ⬇️").assertIsDisplayed()
        // Al-Fatiha comes with the app for the default reciter; Al-Baqara is still to download.
        list.performScrollToNode(hasText("سورة الفاتحة"))
        rule.onNodeWithText("✅ داخل التطبيق").assertIsDisplayed()
        // Typing a name rather than a number checks that search matches surah names too.
        rule.onNode(hasSetTextAction()).performTextInput("البقرة")
        rule.waitForIdle()
        rule.onNodeWithText("سورة الفاتحة").assertDoesNotExist()
        list.performScrollToNode(hasText("سورة البقرة"))
        rule.onNodeWithText("⬇ تحميل").assertIsDisplayed()
        // Whole-surah tab: nothing is bundled there.
        rule.onNodeWithText("🎧 للتلاوة (سورة كاملة)").performClick()
        // The whole-surah tab shows its empty-state message while nothing has been downloaded
        // there.
        list.performScrollToNode(hasText("لم تنزّل أي سورة بعد."))
        list.performScrollToNode(hasText("سورة الفاتحة"))
        rule.onNodeWithText("✅ داخل التطبيق").assertDoesNotExist()
    }

    @Test fun aSurahsAyahAndWordAudioDownloadWithProgressAndDelete() {
        open("🎯 للتحفيظ (آية آية)", "مشاري العفاسي", 78)
        rule.onNodeWithText("⬇ تحميل").performClick()
        // The pattern needs a first digit from ١ to ٩, so a zero percent label does not count as
        // progress having started.
        rule.waitUntil(30_000) { screenTexts(rule).any { it.matches(Regex("[١-٩][٠-٩]*٪")) } }
        rule.waitUntil(60_000) { screenTexts(rule).contains("✅ محمّلة") }
        // Ayah files are keyed by a three-digit surah and a three-digit ayah number; for example,
        // surah 78 ayah 5 gives 078005.
        val ayat = Quran.surah(78).ayat.map { Downloads.ayahFile("Alafasy_64kbps", "078%03d".format(it.n)) }
        assertTrue(ayat.all { it.length() > 0 })
        // Word audio lives under files/audio/w by each word's audioKey, and every word of every
        // ayah in the surah must have a non-empty file.
        assertTrue(Quran.surah(78).ayat.flatMap { it.words }.all { File(files, "audio/w/${it.audioKey}.mp3").length() > 0 })
        rule.onNodeWithText("🗑").performClick()
        rule.waitUntil(10_000) { screenTexts(rule).contains("⬇ تحميل") }
        // Deleting must remove the ayah files outright, not merely empty them.
        assertTrue(ayat.none { it.exists() })
    }

    @Test fun aReciterTheServerLacksEndsInRetryAndRetryDownloadsOnceItIsBack() {
        // The reciter's folder sits under a directory named by a system property; renaming it away
        // makes the server lack that reciter.
        val served = File(System.getProperty("standin.dir"), "everyayah/Minshawy_Murattal_128kbps")
        val away = File("$served.away")
        // If the rename fails, the test stops here instead of downloading from a server that still
        // has the folder.
        assertTrue(served.renameTo(away))
        try {
            open("🎯 للتحفيظ (آية آية)", "المنشاوي — مرتّل", 108)
            rule.onNodeWithText("⬇ تحميل").performClick()
            rule.waitUntil(60_000) { screenTexts(rule).contains("⚠ أعد المحاولة") }
        } finally { away.renameTo(served) }
        // The retry runs after the folder is back, so it must now reach the downloaded state.
        rule.onNodeWithText("⚠ أعد المحاولة").performClick()
        rule.waitUntil(60_000) { screenTexts(rule).contains("✅ محمّلة") }
    }

    @Test fun aSurahsTilawaDownloads() {
        open("🎧 للتلاوة (سورة كاملة)", "مشاري العفاسي", 97)
        rule.onNodeWithText("⬇ تحميل").performClick()
        rule.waitUntil(60_000) { screenTexts(rule).contains("✅ محمّلة") }
        // The summary line counts downloaded surahs out of 114 and should read one after this
        // single download.
        list.performScrollToNode(hasText("من 114 سورة", substring = true))
        rule.onNodeWithText(trf("تم تنزيل {0} من 114 سورة بصوت {1}. «حذف الكل» يمسح كل سور هذا القارئ.", ar(1), "مشاري العفاسي")).assertIsDisplayed()
        // The downloaded surah must be saved while its neighbour, never downloaded, must not be.
        assertTrue(Tilawa.isSaved(7, 97))
        assertFalse(Tilawa.isSaved(7, 98))
    }

    @Test fun theMushafFetchesItsPageFontsAndDownloadsThemAll() {
        // Under Robolectric Paint.hasGlyph cannot check a font, so the pages are given no glyphs
        // to check: one empty line each (this JVM's Read screens then draw empty pages).
        Qcf::class.java.getDeclaredField("pages").apply { isAccessible = true }
            .set(null, List(604) { Qcf.Page(mapOf(1 to emptyList()), emptyList()) })
        // The reader opens at page 1 with the replaced page data already in place.
        app = launchApp(state, route = Route.Read(1))
        settle(rule)
        // The page's font arrives and the page replaces its "getting ready" spinner.
        rule.waitUntil(30_000) { screenTexts(rule).let { Qcf.ready[1] == true && "جارٍ تجهيز صفحة المصحف…" !in it } }
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("حمّل المصحف كاملاً").performClick()
        rule.waitUntil(30_000) { screenTexts(rule).any { it.startsWith("جارٍ التحميل ") } }
        // The full download is allowed up to 300 s and ends when the saved-count line reads 604 of
        // 604.
        rule.waitUntil(300_000) { screenTexts(rule).any { it.endsWith(trf("المحفوظ الآن: {0} من {1} صفحة", ar(604), ar(604))) } }
        // The qcf folder must hold exactly 604 .ttf files, the same count as the pages set above.
        assertEquals(604, File(files, "qcf").list()!!.count { it.endsWith(".ttf") })
    }

    @Test fun diagnosticsShowsTheMicPermissionAndAsksForIt() {
        app = launchApp(state, route = Route.Diagnostics)
        settle(rule)
        rule.onNodeWithText("فحص الصوت والميكروفون 🔧").assertIsDisplayed()
        rule.onNodeWithText("🎤 إذن الميكروفون: غير مسموح ⚠️").assertIsDisplayed()
        // The user allows it in the system dialog the request opens.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(RECORD_AUDIO)
        rule.onNodeWithText("اطلب الإذن").performClick()
        // The label is checked straight after the click without waiting, so the grant made
        // beforehand has to be read when the request returns.
        rule.onNodeWithText("🎤 إذن الميكروفون: مسموح ✅").assertIsDisplayed()
        rule.onNodeWithText("اطلب الإذن").assertDoesNotExist()
    }

    @Test fun diagnosticsShowsAPermissionGrantedBeforeLaunch() {
        // Here the grant comes before launch, so the screen must show allowed and offer no request
        // button from the start.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(RECORD_AUDIO)
        app = launchApp(state, route = Route.Diagnostics)
        settle(rule)
        rule.onNodeWithText("🎤 إذن الميكروفون: مسموح ✅").assertIsDisplayed()
        rule.onNodeWithText("اطلب الإذن").assertDoesNotExist()
    }
}
