package com.branevia.tahfiz.asr

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.TahfizApp
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.Strictness
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Settings
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import com.branevia.tahfiz.ui.Nav
import com.branevia.tahfiz.ui.Route
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Reciting to the app: the stand-in's audio goes in at the microphone (Mic), and the app's own mic
 * loop, breath segmentation, Mel, the stand-in model through ONNX Runtime, Ctc, Matcher and
 * ReciteSession do the rest.
 */
@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TahfizApp>()
    private val sara = Profile(name = "سارة", kind = Kind.CHILD, girl = true)
    private val mic = Mic()

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AsrStandIn.placePack()
        Effects.tag()
    }

    @After fun tearDown() = ShadowAudioRecord.clearSource()

    /** Opens [route] for Sara with [settings], waits for the engine and taps the mic, then runs [block]. */
    private fun recite(route: Route.Recite, settings: Settings = Settings(), block: () -> Unit) =
        launchApp(stateOf(sara).copy(settings = settings), route, pack = false).use {
            settle(rule)
            rule.until { Listener.engine == EngineState.READY }
            rule.onNodeWithText("🎤").performClick()
            block()
        }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private val result get() = (Nav.top as Route.Celebrate).r

    @Test fun reciteAlFatiha() {
        val voice = AsrStandIn.breaths("001").reduce(ShortArray::plus)
        mic.say(voice)
        recite(Route.Recite(1, 1, 7)) {
            rule.until { Nav.top is Route.Celebrate }
            // every ayah at grade 3, each with its star sound, then the celebration
            result.run { assertEquals(listOf(3, 7, 0, 0, true), listOf(stars, perfect, self, helped, completedSurah)) }
            assertEquals(List(7) { Sfx.STAR } + Sfx.CELEBRATE, Effects.played())
            val p = Store.state.current!!
            for (n in 1..7) p.ayat.getValue("1:$n").run { assertEquals(3, stars); assertEquals(Day.today() + 1, due) }
            // the voice tape, which «hear your voice» shares: the recitation as the mic heard it
            rule.onNodeWithText("اسمع صوتك", substring = true).performScrollTo().performClick()
            val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("content://com.branevia.tahfiz.share/share/tilawa_1_1_7.wav", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
            val wav = File(app.cacheDir, "share/tilawa_1_1_7.wav").readBytes()
            val data = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN)
            val tape = ShortArray(data.remaining() / 2) { data.short }
            assertEquals(wav.size - 8, ByteBuffer.wrap(wav, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            assertTrue(tape.size > voice.size - 2 * Listener.SR)   // the session ends on hearing the last word
            assertArrayEquals(voice.copyOf(minOf(tape.size, voice.size)), tape.copyOf(minOf(tape.size, voice.size)))
        }
    }

    @Test fun mistakesAreMarkedAndSelfCorrected() {
        // 113:1 with كتاب for برب, then برب الفلق; 113:2 without من, then all of it
        val (wrong, fixWrong, skip, fixSkip) = AsrStandIn.breaths("113-fixed")
        recite(Route.Recite(113, 1, 2)) {
            mic.say(wrong)
            rule.until { shows("حاولي مرة أخرى 🌱") }
            assertTrue(shows("؟ ؟ ؟"))                       // the hidden word, marked wrong
            assertEquals(listOf(Sfx.ALERT), Effects.played())
            mic.say(fixWrong)
            rule.until { shows("⭐⭐") }
            mic.say(skip)
            rule.until { shows("نسيتِ كلمة، تذكّري 🤔") }
            assertTrue(shows("؟ ؟ ؟"))
            mic.say(fixSkip)
            rule.until { Nav.top is Route.Celebrate }
            assertEquals(listOf(0, 2, 0), listOf(result.perfect, result.self, result.helped))
            assertEquals(listOf(Sfx.ALERT, Sfx.CORRECT, Sfx.ALERT, Sfx.CORRECT, Sfx.CELEBRATE), Effects.played())
            val p = Store.state.current!!
            for (n in 1..2) p.ayat.getValue("113:$n").run { assertEquals(2, stars); assertEquals(Day.today() + 1, due) }
        }
    }

    @Test fun learnWithTheSheikh() {
        // the sheikh's 1:1 from the pack, which the shadow MediaPlayer "plays" for 400 ms
        val ayah = File(app.filesDir, "pack/audio/a/001001.mp3").absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ayah), ShadowMediaPlayer.MediaInfo(400, 0))
        val settings = Settings(repeats = 2, gapMs = 600, audioEngine = 3)
        val (basmala) = AsrStandIn.breaths("001")
        launchApp(stateOf(sara).copy(settings = settings), Route.Learn(1, 1, 1), pack = false).use {
            settle(rule)
            // what plays (Sound.playing) from when, on Compose's clock, until the sheikh is done
            val plays = mutableListOf<Pair<String?, Long>>()
            rule.until(Duration.ofMillis(20)) {
                if (Sound.playing != plays.lastOrNull()?.first) plays += Sound.playing to rule.mainClock.currentTime
                shows("📖 اقرأ الآية ١ وأنت تنظر")
            }
            assertEquals(listOf("a/001001", null, "a/001001", null), plays.map { it.first })
            assertTrue(plays[2].second - plays[1].second >= 600)
            // then she recites it while looking, and again from memory
            rule.until { Listener.listening }
            mic.say(basmala)
            rule.until { shows("🙈 الآن من حفظك: الآية ١") && Listener.listening }
            mic.say(basmala)
            rule.until { Nav.top is Route.Celebrate }
            assertEquals(3, result.stars)
            assertEquals(3, Store.state.current!!.ayat.getValue("1:1").stars)
        }
    }

    @Test fun aNearMissPassesOnLenientAndFailsOnStrict() {
        // 1:5 with نعبدو for نعبد
        val (near) = AsrStandIn.breaths("001-near")
        mic.say(near)
        recite(Route.Recite(1, 5, 5), Settings(strictness = Strictness.LENIENT)) {
            rule.until { Nav.top is Route.Celebrate }
            assertEquals(1, result.perfect)
        }
        mic.say(near)
        recite(Route.Recite(1, 5, 5), Settings(strictness = Strictness.STRICT)) {
            rule.until { shows("حاولي مرة أخرى 🌱") }
            assertTrue(shows("؟ ؟ ؟"))
            // leaving by back stops the mic and ends the voice tape
            assertTrue(Listener.listening && VoiceTape.armed)
            rule.onNodeWithText("→").performClick()
            rule.waitForIdle()
            assertFalse(Listener.listening || VoiceTape.armed)
        }
    }
}
