package com.branevia.tahfiz.asr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.TahfizApp
import com.branevia.tahfiz.core.Arabic
import com.branevia.tahfiz.core.Ctc
import com.branevia.tahfiz.core.Mel
import com.branevia.tahfiz.data.Quran
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * The listening model's stand-in (stubs/asr/make.py, written by the build into [dir]) with the
 * app's own filterbank and vocabulary assets, Mel, ONNX Runtime and Ctc, fed as Listener feeds them.
 */
@RunWith(RobolectricTestRunner::class)
class StandInModelTest {
    private val dir = File(System.getProperty("stub.asr.dir")!!)
    private val app = ApplicationProvider.getApplicationContext<TahfizApp>()
    private val mel = Mel(app.assets.open("model/fb.bin").use { it.readBytes() })
    private val vocab = app.assets.open("model/vocab.txt").bufferedReader().readLines()
    private val env = OrtEnvironment.getEnvironment()
    private val session = env.createSession(File(dir, "model/asr.onnx").path, OrtSession.SessionOptions())

    /** Listener.recognize: features, audio_signal [1,80,T] and length [1], greedy CTC; and the output's frame count. */
    private fun recognize(samples: FloatArray): Pair<Ctc.Result, Int> {
        val (features, frames) = mel.compute(samples)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(features), longArrayOf(1, 80, frames.toLong())).use { input ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(frames.toLong())), longArrayOf(1)).use { lens ->
                session.run(mapOf("audio_signal" to input, "length" to lens)).use { res ->
                    @Suppress("UNCHECKED_CAST")
                    val lp = (res.get(0).value as Array<Array<FloatArray>>)[0]
                    assertTrue(lp.all { it.size == vocab.size + 1 })
                    return Ctc.greedy(lp, vocab) to lp.size
                }
            }
        }
    }

    /** A WAV's samples as Listener scales them, and its breaths: (start, end, word) of each word. */
    private fun sample(name: String): Pair<FloatArray, List<List<Triple<Int, Int, String>>>> {
        val b = ByteBuffer.wrap(File(dir, "audio/$name.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        b.position(44)
        val pcm = FloatArray(b.remaining() / 2) { b.short / 32768f }
        val breaths = File(dir, "audio/$name.txt").readText().trim().split("\n\n").map { br ->
            br.lines().map { l -> l.split("\t").let { Triple(it[0].toInt(), it[1].toInt(), it[2]) } }
        }
        return pcm to breaths
    }

    @Test fun eachBreathDecodesToItsAyahWithWordStarts() {
        Quran.load(app)
        // the app's own text of each surah (an ayah a breath), and the isti'adha then 1:1-2 with mistakes
        val cases = listOf(1, 112, 113, 114).map { s -> "%03d".format(s) to Quran.surah(s).ayat.map { a -> a.words.map { it.norm } } } +
            ("001-mistakes" to listOf("أعوذ بالله من الشيطان الرجيم", "بسم الله الرحمن الرحيم", "الحمد لله كتاب العالمين").map(Arabic::words))
        for ((name, ayat) in cases) {
            val (pcm, breaths) = sample(name)
            assertEquals(name, ayat.size, breaths.size)
            for ((i, words) in breaths.withIndex()) {
                // a breath as Listener hands it over: up to 0.77 s of pre-roll, then 0.42 s of quiet
                val from = words.first().first - 12000
                val (r, _) = recognize(pcm.copyOfRange(from, words.last().second + 6720))
                assertEquals("$name ${i + 1}", ayat[i], Arabic.words(r.text))
                // each word starts in the output frame (80 ms) where its sound starts, or the next
                assertEquals(words.map { (it.first - from) / 1280 + 1 }, r.wordStarts)
            }
        }
    }

    @Test fun quietAndTheWarmUpSecondDecodeToNothing() {
        val (pcm, breaths) = sample("112")
        val (hum, n) = recognize(pcm.copyOfRange(0, breaths[0][0].first - 1280))   // faint hum before the first word
        assertEquals(Ctc.Result("", emptyList()), hum)
        assertEquals((breaths[0][0].first - 1280) / 160 / 8 + 1, n)                   // ceil(T/8), T = samples/160 + 1
        assertEquals(Ctc.Result("", emptyList()), recognize(FloatArray(Listener.SR)).first)
    }
}
