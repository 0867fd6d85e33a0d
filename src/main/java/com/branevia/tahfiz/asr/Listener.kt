package com.branevia.tahfiz.asr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.Ctc
import com.branevia.tahfiz.core.Mel
import com.branevia.tahfiz.data.DataPack
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.Executors
import kotlin.math.sqrt

/**
 * Mic capture, breath segmentation and CTC decoding:
 *  - The mic thread reads audio into `chunks`, tracks a noise floor and decides when speech starts and
 *    when a breath ends.
 *  - While speech flows, a live (partial) decode is handed to the decoder thread every ~250 ms if it is idle.
 *  - At the end of a breath, or when the buffer reaches [MAX_UTT], the whole buffer is decoded as final.
 */
object Listener {

    const val SR = 16000                            // 16 kHz capture rate
    // Largest buffer decoded in one pass (14 s); a longer breath is decoded as a cut at this size.
    private const val MAX_UTT = 14 * SR
    @Volatile private var running = false
    @Volatile private var ignoreBreath = false   // drop the audio seen until the next breath (see Action)

    var engine by mutableStateOf(EngineState.LOADING); private set
    var listening by mutableStateOf(false); private set
    var speaking by mutableStateOf(false); private set           // current breath contains voiced audio
    var processing by mutableStateOf(false); private set         // decoder currently busy
    var level by mutableFloatStateOf(0f); private set            // 0..1 live input level for the meter
    var lastDecodeMs by mutableIntStateOf(0); private set        // duration of the most recent decode
    // Set when the mic stays near digital silence for 3.5 s after listening starts; the next audio
    // source is then tried. Cleared as soon as real audio arrives.
    var micSilent by mutableStateOf(false); private set

    private val sources = intArrayOf(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.DEFAULT,
    )
    // Index into sources[] of the source to try first; advances after a silent capture.
    @Volatile private var sourceIdx = 0
    @Volatile private var busy = false
    private var thread: Thread? = null
    private var session: OrtSession? = null
    private var env: OrtEnvironment? = null
    private var mel: Mel? = null
    private var vocab: List<String> = emptyList()
    @Volatile private var generation = 0                          // bumped per start()/stop(); stale posts drop themselves
    private val loader = Executors.newSingleThreadExecutor()
    private val decoder = Executors.newSingleThreadExecutor()     // one inference at a time
    private val main = Handler(Looper.getMainLooper())

    private var onHeard: ((Heard) -> Action?)? = null

    private val lock = Any()                                      // guards chunks / counters below
    private val chunks = ArrayList<FloatArray>()                  // current-utterance audio (mic floats)
    private var bufLen = 0
    private var bufStartAbs = 0L
    private var totalAbs = 0L

    private var lastLiveText = ""
    private var lastLiveChange = 0L

    fun warmUp(ctx: Context) {
        if (session != null || !DataPack.ready) return   // engine comes from the pack
        engine = EngineState.LOADING
        val app = ctx.applicationContext
        loader.execute {
            try {
                val t0 = SystemClock.elapsedRealtime()
                val modelPath = DataPack.modelFile()?.absolutePath
                    ?: DataPack.oldModel()?.absolutePath     // fallback: engine from an older pack
                    ?: run {
                        // Fallback: copy the bundled model out of the assets once.
                        val f = File(app.filesDir, "asr-v1.onnx")
                        // A file under 1000 bytes is treated as an incomplete earlier copy and
                        // rewritten.
                        if (!f.exists() || f.length() < 1000) {
                            val tmp = File(app.filesDir, "asr.tmp")
                            // The copy goes to a temp file first, so the model only appears under
                            // its final name after a full copy.
                            app.assets.open("model/asr.onnx").use { inp -> tmp.outputStream().use { inp.copyTo(it, 1 shl 20) } }
                            tmp.renameTo(f)
                        }
                        f.absolutePath
                    }
                val fbBytes = app.assets.open("model/fb.bin").use { it.readBytes() }   // mel filterbank ships as an asset
                mel = Mel(fbBytes)
                vocab = app.assets.open("model/vocab.txt")
                    .bufferedReader().readLines()

                val e = OrtEnvironment.getEnvironment()
                val opts = OrtSession.SessionOptions().apply {
                    // This uses 2 to 4 threads regardless of the core count.
                    setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(2, 4))
                    setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                }
                env = e
                session = e.createSession(modelPath, opts)
                // One second of silence runs through the full pipeline so that the first real
                // decode is not slowed by first-run setup.
                recognize(FloatArray(SR))                 // warm-up pass before reporting ready
                android.util.Log.i("Tahfiz", "ASR ready in ${SystemClock.elapsedRealtime() - t0} ms")
                main.post { engine = EngineState.READY }
            } catch (e: Throwable) {
                android.util.Log.e("Tahfiz", "engine load failed", e)
                main.post { engine = EngineState.ERROR }
            }
        }
    }

    /** Mel features + ONNX model + greedy CTC on one chunk (must be called from a background thread). */
    fun recognize(samples: FloatArray): Ctc.Result {
        // Before the engine loads, this yields empty text rather than failing.
        val s = session ?: return Ctc.Result("", emptyList())
        val e = env!!
        val (features, frames) = mel!!.compute(samples)
        val frameCount = frames.toLong()
        // The input is batch 1 × 80 × frameCount, and "length" carries the same frame count.
        OnnxTensor.createTensor(e, FloatBuffer.wrap(features), longArrayOf(1, 80, frameCount)).use { input ->
            OnnxTensor.createTensor(e, LongBuffer.wrap(longArrayOf(frameCount)), longArrayOf(1)).use { lens ->
                s.run(mapOf("audio_signal" to input, "length" to lens)).use { res ->
                    @Suppress("UNCHECKED_CAST")
                    val lp = (res.get(0).value as Array<Array<FloatArray>>)[0]   // first batch item
                    return Ctc.greedy(lp, vocab)
                }
            }
        }
    }

    /** @return false if the engine isn't loaded or the mic can't be opened */
    fun start(onHeard: (Heard) -> Action?): Boolean {
        if (session == null) return false                   // engine not warmed up yet
        // A running loop is kept. Only the callback is swapped, so buffered audio survives a
        // pause.
        if (running) { this.onHeard = onHeard; return true }  // resume after pause — keep utterance state
        try { thread?.join(500) } catch (_: Throwable) {}    // let any straggling old loop thread exit before reusing the recorder
        val record = openRecord() ?: return false           // surface mic failure synchronously
        this.onHeard = onHeard
        resetBreath(); running = true; listening = true
        // Any loop or decode result tagged with an older generation stops or discards itself.
        generation++                                        // invalidate posts from any stop() before now
        val mySeq = generation

        thread = Thread {
            val buf = ShortArray(1024)                      // mic reads small to keep latency low
            val t0 = SystemClock.elapsedRealtime()
            record.startRecording()
            var speech = false; var idleMs = 0f; var noiseFloor = 0.004f; var lastLive = 0L
            var liveDirty = false   // true once the buffer holds speech; stops the pre-roll trim
            var peakRms = 0f        // highest RMS seen this listening stretch — detects a silently-muted mic
            while (running && mySeq == generation) {
                val n = record.read(buf, 0, buf.size); if (n <= 0) continue
                VoiceTape.add(buf, n)
                val f = FloatArray(n)
                // Signed 16-bit samples are scaled to the range -1..1.
                for (i in 0 until n) f[i] = buf[i] / 32768f
                var sumSq = 0f; for (v in f) sumSq += v * v
                val rms = sqrt(sumSq / n)
                val dtMs = n * 1000f / SR

                // Adaptive gate: speech is anything above 3x the tracked room noise.
                peakRms = maxOf(peakRms, rms)
                // peakRms is the maximum over the whole stretch, so one chunk above 0.0004
                // disables this check until the next start(). It can only fire after 3.5 s have
                // passed.
                if (SystemClock.elapsedRealtime() - t0 > 3500 && peakRms < 0.0004f) {
                    // Near digital silence since listening started: step to the next source and restart.
                    sourceIdx = (sourceIdx + 1) % sources.size
                    main.post { micSilent = true }
                    // The loop is not restarted from inside itself. It exits, releases its
                    // recorder, and the main thread relaunches. start() then waits up to 500 ms
                    // for this thread to finish.
                    running = false   // let this loop exit on its own; relaunch with the next source in line
                    main.postDelayed({
                        // A stop() inside the 150 ms clears listening, which cancels the relaunch.
                        // listening is cleared first so that start() runs its full open path.
                        if (listening) { listening = false; val cb = this@Listener.onHeard ?: return@postDelayed; start(cb) }
                    }, 150)
                    break
                }
                if (peakRms > 0.003f) main.post { micSilent = false }   // audio is flowing — recovered

                // The gate is never below 0.0025. With the initial floor of 0.004, a chunk needs
                // an RMS above 0.012 to count as speech.
                if (rms > maxOf(0.0025f, noiseFloor * 3f)) {
                    if (!speech) main.post { speaking = true }
                    speech = true; idleMs = 0f; liveDirty = true
                } else {
                    idleMs += dtMs
                    // The floor only adapts outside speech, so the voice never raises its own
                    // threshold. Each quiet chunk moves it 5% toward the current RMS.
                    if (!speech) noiseFloor = noiseFloor * 0.95f + rms * 0.05f   // track quiet-time noise
                }
                // An RMS of 0.04 or more shows a full meter.
                val meter = (rms * 25f).coerceIn(0f, 1f)
                main.post { level = meter }

                synchronized(lock) {
                    chunks += f; bufLen += n; totalAbs += n
                    // Before any speech, keep only a short rolling pre-roll of 12 chunks.
                    if (!liveDirty) while (chunks.size > 12) { val c = chunks.removeAt(0); bufLen -= c.size; bufStartAbs += c.size }
                }

                val nowMs = SystemClock.elapsedRealtime()
                // At 64 ms per 1024-sample chunk, about 7 consecutive quiet chunks end a breath.
                if (speech && idleMs >= 420) {
                    // Breath ended: decode the whole buffer as final, unless this breath is being ignored.
                    speech = false; liveDirty = false
                    main.post { speaking = false }
                    // Ending an ignored breath discards its audio and re-arms normal decoding for
                    // the next breath.
                    if (ignoreBreath) { ignoreBreath = false; resetBreath() }
                    else submit(live = false, cut = false)
                } else if (ignoreBreath) {
                    // Rest of the breath is ignored: keep at most 2 s buffered.
                    if (bufLen > 2 * SR) resetBreath()
                } else if (liveDirty && bufLen > MAX_UTT) {
                    // Buffer too long for one pass: decode it now as a cut.
                    submit(live = false, cut = true)
                    // If voice is still present, the buffer keeps growing past the cut. Otherwise
                    // the pre-roll trim applies again.
                    liveDirty = speech
                } else if (speech && !busy && nowMs - lastLive > 250 && bufLen > (SR * 35 / 100)) {
                    submit(live = true, cut = false); lastLive = nowMs
                }
            }
            try { record.stop() } catch (_: Throwable) {}; record.release()
        }.apply { name = "tahfiz-mic"; priority = Thread.MAX_PRIORITY; start() }
        return true
    }

    // Tries each source once, starting at sourceIdx; remembers the first one that initializes.
    private fun openRecord(): AudioRecord? {
        // The buffer is passed in bytes. SR bytes of 16-bit mono is 0.5 s of audio.
        val minBufferSize = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        for (i in sources.indices) {
            val idx = (sourceIdx + i) % sources.size
            val r = try {
                AudioRecord(sources[idx], SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBufferSize, SR))
            } catch (_: Throwable) { null }
            // A constructed AudioRecord can still fail to initialize, so state is checked and
            // failed instances are released.
            if (r != null && r.state == AudioRecord.STATE_INITIALIZED) {
                sourceIdx = idx
                return r
            }
            r?.release()
        }
        return null
    }

    /**
     * This builds a contiguous copy under the lock so the decoder never reads chunks that the mic
     * thread is mutating.
     */
    private fun snapshot(): Pair<FloatArray, Long> = synchronized(lock) {
        val all = FloatArray(bufLen); var at = 0
        for (c in chunks) { c.copyInto(all, at); at += c.size }
        all to bufStartAbs
    }
    private fun resetBreath() = synchronized(lock) {
        chunks.clear(); bufStartAbs = totalAbs; bufLen = 0
    }
    /** Drops the buffered audio before the absolute capture sample [abs] and keeps the rest. */
    private fun trimTo(abs: Long) = synchronized(lock) {
        val all = FloatArray(bufLen); var at = 0
        for (c in chunks) { c.copyInto(all, at); at += c.size }
        // The cut point is clamped. A target before the buffer start keeps everything, and one
        // past the end drops everything. For example, with bufStartAbs=32000 and abs=40000, the
        // first 8000 samples go.
        val cutAt = (abs - bufStartAbs).coerceIn(0, bufLen.toLong()).toInt()
        chunks.clear(); chunks += all.copyOfRange(cutAt, all.size)
        bufStartAbs += cutAt; bufLen -= cutAt
    }

    private fun submit(live: Boolean, cut: Boolean) {
        val (samples, startAbs) = snapshot()
        // Final decodes clear the buffer before inference, so audio arriving meanwhile starts the
        // next utterance.
        if (!live) resetBreath()
        // Snapshots under 0.25 s (4000 samples) are not decoded. For a final decode the audio is
        // already discarded.
        if (samples.size < SR / 4) return
        // busy only gates live submits. Final and cut submits queue behind it on the single
        // decoder thread.
        busy = true; val mySeq = generation; main.post { processing = true }
        decoder.execute {
            val t0 = SystemClock.elapsedRealtime()
            val r = try { recognize(samples) } catch (e: Throwable) {
                android.util.Log.e("Tahfiz", "decode", e); Ctc.Result("", emptyList()) }
            val decodeMs = (SystemClock.elapsedRealtime() - t0).toInt()
            var isFinal = !live
            if (live) {
                // A live text unchanged for 900 ms is promoted to final, and the buffer restarts
                // after the decoded audio; what was captured during the decode stays.
                val nowMs = SystemClock.elapsedRealtime()
                if (r.text != lastLiveText) {
                    lastLiveText = r.text
                    lastLiveChange = nowMs
                } else if (r.text.isNotEmpty() && nowMs - lastLiveChange > 900) {
                    isFinal = true
                    trimTo(startAbs + samples.size)
                }
            } else {
                lastLiveText = ""
            }
            busy = false
            main.post {
                processing = false
                lastDecodeMs = decodeMs
                // Results from an earlier listening stretch, or arriving after stop(), carry an
                // old generation and are dropped.
                if (!running || mySeq != generation || r.text.isBlank()) return@post
                // Only text containing an Arabic letter (U+0621..U+064A) is reported.
                if (r.text.none { it >= '\u0621' && it < '\u064B' }) return@post
                val act = onHeard?.invoke(Heard(r.text, r.wordStarts, !isFinal, cut, startAbs)) ?: return@post
                if (act.ignoreRestOfBreath) {
                    ignoreBreath = true
                    resetBreath()
                    return@post
                }
                val trimAbs = act.trimToAbs
                // Final results already dropped their audio, so trimming only applies to live ones.
                if (trimAbs != null && !isFinal) trimTo(trimAbs)
            }
        }
    }

    fun stop() {
        // Bumping generation makes the mic loop exit even if it relaunched in between.
        running = false; generation++         // invalidates in-flight posts from this listening stretch
        listening = false; speaking = false; level = 0f; processing = false
        thread?.join(400); thread = null
        resetBreath(); ignoreBreath = false
    }
}
