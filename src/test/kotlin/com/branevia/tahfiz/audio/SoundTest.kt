/*
 * Drives Sound's MediaPlayer engine under Robolectric: each test initialises the stores, picks
 * engine 3 and Husary Muallim, then plays through Sound.playAyah or repeatAyah and checks playing,
 * problem and the onDone callback. Shadow players know only the sources registered with
 * addMediaInfo, so localAyah writes a dummy Husary 1:1 file and gives it a play length. Results
 * are posted to the main looper, which the tests run with idle or idleFor.
 */
package com.branevia.tahfiz.audio

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Store
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** MediaPlayer engine (Settings.audioEngine 3): PcmPlayer's decoder does not run under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoundTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun setUp() {
        Store.init(ctx); DataPack.init(ctx); Downloads.init(ctx); Sound.init(ctx)
        Store.settings { it.copy(audioEngine = 3, reciter = Downloads.HUSARY_MUALLIM) }
        // problem is shared global state; it is cleared so that a failure left by an earlier test
        // does not carry over.
        Sound.problem = null
    }

    /** A downloaded Husary 1:1 that the shadow player "plays" for [ms]. */
    private fun localAyah(ms: Int) {
        val f = Downloads.ayahFile(Downloads.HUSARY_MUALLIM, "001001").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        // The 64 zero bytes are never decoded: the shadow player goes by the registered MediaInfo,
        // whose first value is the play length in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), MediaInfo(ms, 0))
    }

    @Test fun failureSetsProblemAndStillCallsOnDoneOnceOnMain() {
        // Another reciter, no download, no local Husary copy of 2:255: only the stream is left,
        // and the shadow player knows no such source.
        Store.settings { it.copy(reciter = "Alafasy_64kbps") }
        var done = 0
        Sound.playAyah(2, 255) { done++ }
        assertEquals(0, done)                  // posted, not called inline
        looper.idle()
        assertEquals(1, done)
        assertNotNull(Sound.problem)
        assertNull(Sound.playing)
        // A later stop must not call onDone again, so the count stays at 1.
        Sound.stop(); looper.idle()
        assertEquals(1, done)
    }

    @Test fun stopClearsPlayingAndCallsOnDone() {
        localAyah(60_000)
        var done = 0
        Sound.playAyah(1, 1) { done++ }
        looper.idle()
        assertEquals("a/001001", Sound.playing)
        Sound.stop(); looper.idle()
        assertNull(Sound.playing)
        assertEquals(1, done)
        assertNull(Sound.problem)
    }

    @Test fun repeatAyahWaitsForEachPlay() {
        localAyah(100)
        val reps = mutableListOf<Int>()
        val job = CoroutineScope(Dispatchers.Main).launch { Sound.repeatAyah(1, 1, 3, 10) { reps += it } }
        looper.idleFor(Duration.ofMillis(50))  // past the gap, not yet past the 100 ms play
        assertEquals(listOf(1), reps)
        // This runs up to 100 steps of 50 ms (5 s of looper time) and stops once the job
        // completes; three 100 ms plays with 10 ms gaps need well under that.
        repeat(100) { if (!job.isCompleted) looper.idleFor(Duration.ofMillis(50)) }
        assertEquals(listOf(1, 2, 3), reps)
        assertNull(Sound.playing)
    }
}
