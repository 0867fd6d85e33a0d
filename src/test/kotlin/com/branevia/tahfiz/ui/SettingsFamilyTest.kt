/*
 * Tests Settings, the family board, prayer and fasting tracking, and language switching end to end
 * on Robolectric. Several tests simulate a fresh start. They capture or reset shared singletons,
 * namely Store's state and I18n's fields through reflection, and run init against the saved file
 * or preferences. Then they launch again and check both the stored values and what the screen
 * shows. Profile changes are read back from Store.state, through saraNow for the child, and
 * navigation from Nav.top.
 */
package com.branevia.tahfiz.ui

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.Strictness
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.AppState
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.screenTexts
import com.branevia.tahfiz.stateOf
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsFamilyTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val sara = Profile(name = "سارة", kind = Kind.CHILD, girl = true, totalStars = 4)
    /**
     * Scrolls before clicking, so rows below the visible part of the screen can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Text fields are addressed by their order among editable nodes, so field(0) is the first one
     * in the tree.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * Reads the child's current profile from Store by id, since the test's own Profile value never
     * changes.
     */
    private fun saraNow() = Store.state.profiles.first { it.id == sara.id }

    @Test fun settingsSurviveRestartAndReminderReschedules() {
        launchApp(stateOf(sara), Route.Settings).use {
            rule.waitText("الإعدادات")
            // Each click sets one setting; the check after restart expects strict strictness,
            // sound off, tajweed colouring on and the chosen reciter.
            click("دقيق"); click("🔊 الأصوات"); click("تلوين التجويد"); click("مشاري العفاسي")
            rule.onAllNodesWithText("+")[0].performScrollTo().performClick()   // reminder 17 → 18
            rule.onAllNodesWithText("+")[1].performScrollTo().performClick()   // repeats 5 → 6
            // The ▾ opens the country picker, and the Egypt row is clicked once its name has
            // loaded.
            rule.onNodeWithText("▾", substring = true).performScrollTo().performClick()
            rule.waitText(countryName("EG")); click("${flag("EG")} ${countryName("EG")}")
        }
        // The reminder is the one scheduled alarm with a one-day interval; single fails if there
        // are none or several.
        val at = Calendar.getInstance().apply { timeInMillis = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { it.interval == AlarmManager.INTERVAL_DAY }.triggerAtTime }
        // The reminder hour was 17, and one press of + moved it to 18.
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY))
        // The next start: a new process begins empty and reads the stored file.
        val saved = File(ctx.filesDir, "state.json").readText()
        // Store is emptied first and the saved text written back after, so init reads what was
        // stored before the reset rather than whatever the reset left in the file.
        Store.update { AppState() }
        File(ctx.filesDir, "state.json").writeText(saved)
        Store.init(ctx)
        launchApp(Store.state, Route.Settings).use {
            rule.waitText("الإعدادات")
            Store.state.settings.run {
                // The values are compared in order: strictness, sound, tajweed, reciter, reminder
                // hour, repeats and country.
                assertEquals(listOf(Strictness.STRICT, false, true, "Alafasy_64kbps", 18, 6, "EG"),
                    listOf(strictness, sound, tajweed, reciter, reminderHour, repeats, country))
            }
            rule.onNodeWithText("١٨:٠٠").performScrollTo().assertIsDisplayed()
            rule.onNodeWithText("${flag("EG")} ${countryName("EG")} ▾").performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun parentPinGuardsFamilyBoard() {
        ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE).edit().putBoolean("whatsnew_31", true).commit()
        launchApp(stateOf(sara), Route.Settings).use { sc ->
            rule.waitText("رمز الأهل 🔒"); rule.waitLanguagePills()
            field(0).performScrollTo().performTextInput("1234")
            click("حفظ")
            assertEquals("1234", Store.state.settings.pin)
            // Resetting on the activity leaves only Profiles on the stack before the family board
            // is opened from it.
            sc.onActivity { Nav.reset(Route.Profiles) }
            click("لوحة العائلة")
            field(0).performTextInput("9999"); rule.onNodeWithText("متابعة").performClick()
            rule.waitText("الرمز غير صحيح")
            // A wrong PIN shows the error and leaves navigation on Profiles.
            assertEquals(Route.Profiles, Nav.top)
            field(0).performTextReplacement("1234"); rule.onNodeWithText("متابعة").performClick()
            rule.waitText("📅 تقرير الأسبوع")
            assertEquals(Route.Family, Nav.top)
            rule.onNodeWithText("⚙️").performClick()
            rule.waitLanguagePills()
            click("إزالة الرمز")
            // Removing the PIN stores an empty string, after which the board opens without asking
            // for one.
            assertEquals("", Store.state.settings.pin)
            sc.onActivity { Nav.reset(Route.Profiles) }
            click("لوحة العائلة")
            rule.waitText("📅 تقرير الأسبوع")
            assertEquals(Route.Family, Nav.top)
        }
    }

    @Test fun familyStarsGiftAndDeleteChild() {
        val omar = Profile(name = "عمر", kind = Kind.CHILD)
        launchApp(stateOf(sara, omar), Route.Family).use {
            rule.waitText("📅 تقرير الأسبوع")
            rule.onAllNodesWithText("🎁 هدية على النجوم")[0].performScrollTo().performClick()
            field(0).performTextInput("دراجة"); field(1).performTextInput("10")
            rule.onNodeWithText("حفظ").performClick()
            // giftBase holds the 4 stars the child had when the gift was set.
            saraNow().run { assertEquals(listOf("دراجة", 10, 4), listOf(giftName, giftGoal, giftBase)) }
            // Two ayat recited with three stars each.
            Store.updateProfile(sara.id) { Store.recordAyah(Store.recordAyah(it, "1:1", 3), "1:2", 3) }
            // Two ayat at three stars make 6 of 10: the four stars held when the gift was set are
            // not counted.
            rule.waitText(trf("🎁 {0}: {1}/{2} ⭐", "دراجة", ar(6), ar(10)))
            // Index 1 picks the second profile's delete button; the confirm dialog then adds
            // another delete button, which onLast picks.
            rule.onAllNodesWithText("حذف")[1].performScrollTo().performClick()
            rule.waitText("سيُحذف كل تقدّمه ونجومه ولا يمكن استرجاعها.")
            rule.onAllNodesWithText("حذف").onLast().performClick()
            // Deletion is awaited because the profile list does not shrink at the moment of the
            // click.
            rule.waitUntil(5_000) { Store.state.profiles.size == 1 }
            assertEquals("سارة", Store.state.profiles.single().name)
        }
    }

    @Test fun prayersAndFastReachReportsAndGift() {
        // Robolectric's Islamic calendar reads the shadow clock: move it to 13 Ramadan 1448.
        SystemClock.setCurrentTimeMillis(LocalDate.of(2027, 2, 20).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
        launchApp(stateOf(sara.copy(ramadanWelcome = 1448)), Route.Family).use { sc ->
            rule.waitText("🎁 هدية على الصلاة")
            click("🎁 هدية على الصلاة")
            field(0).performTextInput("نزهة"); field(1).performTextInput("3")
            rule.onNodeWithText("حفظ").performClick()
            // Going back leads to the child's home, where prayers and fasting are marked.
            sc.onActivity { Nav.back() }
            rule.waitText("أهلاً سارة")
            // Two prayers are marked on time at 5 coins each and one as made up at 2.
            for ((prayer, choice) in listOf("الفجر" to trf("✅ صلّيتها بوقتها (حاضر) +{0} 💰", ar(5)),
                "الظهر" to trf("✅ صلّيتها بوقتها (حاضر) +{0} 💰", ar(5)), "العصر" to trf("🕐 صلّيتها قضاء +{0} 💰", ar(2)))) {
                click(prayer); rule.onNodeWithText(choice).performClick()
            }
            click(trf("✅ صمت اليوم كاملاً +{0}", ar(15)))
            // salahTotal counts only the two on-time prayers, and gift progress is 2 of the goal
            // of 3, which leaves the 1 shown next.
            saraNow().run { assertEquals(listOf(2, 1, 2), listOf(salahTotal, Ramadan.fasted(this, 1448), prayerGiftProgress)) }
            rule.waitText(trf("🎁 هدية من أهلك: {0} — بقي {1} صلاة بوقتها", "نزهة", ar(1)))
            click("👨‍👩‍👧 للأهل: تقرير الصلاة وتحديد الهدية ←")
            // Over seven days of five prayers there are 35, so 2 on time and 1 made up leave 32
            // not prayed.
            rule.waitText(trf("آخر ٧ أيام: ✅ {0} بوقتها • 🕐 {1} قضاء • ⚪ {2} لم تُصلَّ", ar(2), ar(1), ar(32)))
            rule.onNodeWithText(trf("🎁 {0}: {1}/{2} صلاة بوقتها", "نزهة", ar(2), ar(3))).performScrollTo().assertIsDisplayed()
            rule.onNodeWithText(trf("صام {0} يوماً", ar(1)), substring = true).performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun switchToTurkishAndBack() {
        // In a left-to-right layout the settings icon sits right of the name, so its left edge is
        // greater; right-to-left reverses this.
        fun startsLtr() = rule.onNodeWithText("⚙️").getBoundsInRoot().left > rule.onNodeWithText(sara.name, substring = true).getBoundsInRoot().left
        // The next start: in a new process I18n begins at Arabic; this JVM keeps the object, so its
        // state goes back to those defaults before init runs (I18n.init only ever applies a non-Arabic pack).
        fun nextStart() {
            // Sets I18n's private fields by reflection to the Arabic defaults a new process would
            // have; the field names must match those in I18n.
            listOf("lang" to I18n.AR, "rtl" to true, "latinDigits" to false, "map" to emptyMap<String, String>(), "surahs" to emptyList<String>())
                .forEach { (n, v) -> I18n::class.java.getDeclaredField(n).apply { isAccessible = true }.set(I18n, v) }
            I18n.init(ctx)
        }
        try {
            launchApp(stateOf(sara), Route.Settings).use {
                rule.waitText("Türkçe")
                click("Türkçe")
            }
            // The chosen language must be written to the i18n preferences, which is what init
            // reads on the next start.
            assertEquals("tr", ctx.getSharedPreferences("i18n", 0).getString("lang", null))
            nextStart()
            launchApp(Store.state).use {
                rule.waitText("🎯 Bugünkü hedef")
                // In Turkish the star count shows Latin digits; after switching back it shows ٤.
                rule.onNodeWithText("⭐ 4").assertIsDisplayed()
                assertTrue(startsLtr())
                rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Fâtiha", substring = true))
                rule.onNodeWithText("⚙️").performScrollTo().performClick()
                rule.waitText("Ayarlar")
                rule.waitLanguagePills()
                // Every text of the Turkish Settings screen is Turkish, but for the Arabic pill and her name.
                // The reciter names were built through tr() at this JVM's first, Arabic start; a new
                // process builds them in Turkish.
                val built = Downloads.reciters.associate { it.name to tr(it.name) }
                // Reciter names are mapped to their translated form and the profile name is
                // removed, so only stray Arabic text is left.
                val arabic = screenTexts(rule).map { built[it] ?: it.replace(sara.name, "") }
                    .filter { t -> t.any { it.isLetter() && Character.UnicodeBlock.of(it) == Character.UnicodeBlock.ARABIC } }
                assertEquals(listOf("العربية"), arabic)
                click("العربية")
            }
            assertEquals("ar", ctx.getSharedPreferences("i18n", 0).getString("lang", null))
            nextStart()
            launchApp(Store.state).use {
                rule.waitText("🎯 هدف اليوم")
                rule.onNodeWithText("⭐ ٤").assertIsDisplayed()
                assertTrue(!startsLtr())
                rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("سورة الفاتحة", substring = true))
            }
        } finally {
            // Runs even when the test fails, so later tests start with empty language preferences
            // and I18n back at Arabic.
            ctx.getSharedPreferences("i18n", 0).edit().clear().commit(); nextStart()
        }
    }
}
