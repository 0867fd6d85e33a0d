package com.branevia.tahfiz.asr

import android.content.Context
import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.data.DataPack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipInputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSystemClock

/** The listening model's stand-in (stubs/asr/make.py), written by the build into the folder surefire names as stub.asr.dir. */
internal object AsrStandIn {
    val dir = File(System.getProperty("stub.asr.dir")!!)

    /** The data pack in place as DataPack.import leaves it: tahfiz-test.zip unpacked into filesDir/pack, with its .ok marker. */
    fun placePack() {
        val pack = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "pack")
        ZipInputStream(File(dir, "tahfiz-test.zip").inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { e ->
                File(pack, e.name).apply { parentFile!!.mkdirs(); outputStream().use { z.copyTo(it) } }
            }
        }
        File(pack, ".ok").writeText("1")
        DataPack.refresh()
    }

    /** The breaths of audio/NAME.wav, each up to the 0.8 s of quiet after its last word (the first from the start, the last to the end). */
    fun breaths(name: String): List<ShortArray> {
        val b = ByteBuffer.wrap(File(dir, "audio/$name.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN).apply { position(44) }
        val pcm = ShortArray(b.remaining() / 2) { b.short }
        // the .txt's last line of each breath ends its last word; the next word's burst starts 0.8 s later
        val ends = File(dir, "audio/$name.txt").readText().trim().split("\n\n")
            .map { it.lines().last().split("\t")[1].toInt() + Listener.SR * 8 / 10 }.dropLast(1) + pcm.size
        return ends.mapIndexed { i, e -> pcm.copyOfRange(ends.getOrElse(i - 1) { 0 }, e) }
    }
}

/**
 * The phone's microphone, through Robolectric's ShadowAudioRecord: the app's AudioRecord hears
 * what [say] queues, and between takes the stand-in's quiet (its faint hum). Every take, and every
 * stretch of the audio in make.py, starts on a 160-sample period of the hum, so takes join without
 * a click. Reads take a quarter of the audio's time and move Robolectric's clock (frozen
 * otherwise) on by the audio they hand over, so Listener's clock (a live decode every 250 ms, a
 * live text kept 900 ms turning final) runs on the audio's time. While a decode runs, and until
 * the app has taken its result, reads wait: decoding takes no audio time, as on a fast phone,
 * and what the app hears does not hang on this machine's speed.
 */
internal class Mic {
    private val takes = java.util.concurrent.ConcurrentLinkedQueue<ShortArray>()
    private val hum = AsrStandIn.breaths("001")[0].copyOfRange(8000, 8160)   // inside the 1 s lead
    private var record: Any? = null
    private var take: ShortArray? = null
    private var i = 0
    private var pos = 0L
    private val busy = Listener::class.java.getDeclaredField("busy").apply { isAccessible = true }

    fun say(pcm: ShortArray) { takes += pcm }

    private val source = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            for (k in off until off + n) {
                if (take == null && pos % 160 == 0L) { take = takes.poll(); i = 0 }
                a[k] = take?.let { t -> t[i++].also { if (i == t.size) take = null } } ?: hum[(pos % 160).toInt()]
                pos++
            }
            // the decoder takes no audio time: wait while it works and until the app has its result
            while (busy.getBoolean(Listener) || Listener.processing) Thread.sleep(2)
            Thread.sleep(n * 1000L / Listener.SR / 4)
            ShadowSystemClock.advanceBy(Duration.ofNanos(n * 1_000_000_000L / Listener.SR))
            return n
        }
    }

    init {
        // the shadow asks for the source on every read; a new AudioRecord (the app listens again)
        // does not hear the rest of a take said while it was not listening
        ShadowAudioRecord.setSourceProvider { r -> source.also { if (r !== record) { record = r; take = null } } }
    }
}

/**
 * Waits for [cond] while running what is due on the main looper, where Listener, DataPack and
 * Sound post their results (waitUntil alone only moves Compose's clock), moving Robolectric's
 * clock on by [step] each time (for MediaPlayer's plays).
 */
internal fun ComposeTestRule.until(step: Duration = Duration.ZERO, cond: () -> Boolean) =
    waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(step); cond() }

/**
 * The effects Sound has played. SoundPool.load(AssetFileDescriptor) is native, so under Robolectric
 * every clip gets id 0; [tag] renumbers Sound's clips (its Sfx ordinal + 1) so that the playbacks
 * ShadowSoundPool keeps tell them apart.
 */
internal object Effects {
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Suppress("UNCHECKED_CAST")
    fun tag() = (field(Sound, "sfxIds") as HashMap<Sfx, Int>).replaceAll { s, _ -> s.ordinal + 1 }

    @Suppress("UNCHECKED_CAST")
    fun played(): List<Sfx> {
        val pool = Shadow.extract<ShadowSoundPool>(field(Sound, "sfxPool") as SoundPool)
        return (field(pool, "playedSounds") as List<ShadowSoundPool.Playback>).map { Sfx.entries[it.soundId - 1] }
    }
}
