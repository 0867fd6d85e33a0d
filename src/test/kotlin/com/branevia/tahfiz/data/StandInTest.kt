package com.branevia.tahfiz.data

import StandIn
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.TahfizApp
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.stateOf
import com.branevia.tahfiz.ui.Board
import com.branevia.tahfiz.ui.HeroRow
import com.branevia.tahfiz.ui.fetchBoard
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own network code, by the real host names, against the stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    private val ctx = ApplicationProvider.getApplicationContext<TahfizApp>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() { StandIn.start(); Quran.load(ctx) }

    /** Runs the main looper until [done], for at most 30 s. */
    private fun until(done: () -> Boolean) {
        repeat(600) { looper.idle(); if (done()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test fun backupCodeRestoresProfilesAndFarmAndAWrongCodeFails() {
        val kid = Profile(name = "Sara", kind = Kind.CHILD); val mum = Profile(name = "Huda", kind = Kind.ADULT)
        Store.update { stateOf(kid, mum) }
        Farm.open(kid.id); Farm.update { it.copy(harvests = 5) }
        val code = Cloud.backupNow().getOrThrow()
        assertTrue(code, code.matches(Regex("[A-Z]{5}-[0-9]{5}")))
        looper.idle()
        assertEquals(code, Cloud.backupNow().getOrThrow())     // the known code is updated
        Store.update { AppState() }; File(ctx.filesDir, "farm/${kid.id}.json").delete(); Farm.reload()
        assertTrue(Cloud.restore(code.lowercase().replace("-", " ")).isSuccess)
        looper.idle()
        assertEquals(listOf("Sara", "Huda"), Store.state.profiles.map { it.name })
        assertEquals(5, Farm.open(kid.id).harvests)
        assertTrue(Cloud.restore("12345-ABCDE").isFailure)     // never issued: digits come last
    }

    @Test fun pingSubmitsTheKidsAndTheBoardRanksThemWithMeMarked() {
        val wk = Heroes.week()
        val sara = Profile(name = "Sara Amin", kind = Kind.CHILD, avatar = "🦊", ageGroup = "5-7", heroPublic = true, heroWeek = wk, heroPts = 40)
        val omar = Profile(name = "Omar", kind = Kind.CHILD, ageGroup = "5-7", heroWeek = wk, heroPts = 90)
        Store.update { stateOf(sara, omar).let { it.copy(settings = it.settings.copy(country = "ZZ")) } }
        Cloud.ping()
        var b: Board? = null
        until { fetchBoard("ZZ", "5-7", sara.heroId).also { b = it }?.total == 2 }
        assertEquals(Board(listOf(HeroRow(1, 90, "", "🦁", false), HeroRow(2, 40, "Sara A.", "🦊", true)), 2, 2, false), b)
    }

    @Test fun aSurahDownloadsAndAMissingReciterEndsInTheRetryState() {
        Downloads.lastError = null
        Downloads.download("Alafasy_64kbps", 112)
        Downloads.download("No_Such_Reciter", 113)
        until { listOf("Alafasy_64kbps|112", "No_Such_Reciter|113").all { Downloads.state[it] !in 0..99 } }
        assertEquals(100, Downloads.state["Alafasy_64kbps|112"])
        assertTrue(Quran.surah(112).ayat.all { Downloads.ayahFile("Alafasy_64kbps", "112%03d".format(it.n)).length() > 0 })
        assertTrue(Quran.surah(112).ayat.flatMap { it.words }.all { File(ctx.filesDir, "audio/w/${it.audioKey}.mp3").length() > 0 })
        assertEquals(-1, Downloads.state["No_Such_Reciter|113"])
        assertNotNull(Downloads.lastError)
    }

    @Test fun tilawaSavesASurahWithOneTimestampPerAyah() {
        Tilawa.save(7, 1)
        until { Tilawa.state(7, 1) == 100 }
        val t = JSONObject(File(ctx.filesDir, "tilawa/7/1.json").readText()).getJSONArray("timestamps")
        assertEquals(Quran.surah(1).count, t.length())
        for (i in 0 until t.length()) assertEquals(if (i == 0) 0 else t.getJSONObject(i - 1).getInt("timestamp_to"), t.getJSONObject(i).getInt("timestamp_from"))
        assertTrue(Tilawa.isSaved(7, 1))
    }

    @Test fun qcfDownloadsAPageFont() {
        // Under Robolectric Paint.hasGlyph cannot check a font (legacy: never a glyph; native:
        // system fallback fonts), so the pages are given no glyphs to check.
        Qcf::class.java.getDeclaredField("pages").apply { isAccessible = true }
            .set(null, List(604) { Qcf.Page(emptyMap(), emptyList()) })
        Qcf.ready.remove(1); Qcf.failed.remove(1)
        Qcf.ensure(1)
        until { Qcf.ready[1] == true || Qcf.failed[1] == true }
        assertEquals(true, Qcf.ready[1])
        // a TrueType font (sfnt version 1.0)
        assertEquals(listOf<Byte>(0, 1, 0, 0), File(ctx.filesDir, "qcf/p1.ttf").readBytes().take(4))
        assertNotNull(Qcf.family(1))
    }
}
