/*
 * Builds a Compose diagnostics screen that runs audio tests on demand and shows their outcomes in
 * a log with the newest entry first. Buttons play the alert sound, try each sheikh voice engine
 * and save the chosen engine mode into Store settings, record from the microphone, and time the
 * recognizer on three seconds of silence. The microphone and recognizer tests run on their own
 * threads and report back through ctxPost, which runs each log update on the main thread. micDiag
 * tries two capture sources in turn, measures each one's level and peak, and replays the first
 * recording loud enough to count.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Store
import java.util.Locale
import kotlin.math.abs

/** Audio/mic diagnostics: alert sound, sheikh voice engines, mic capture + playback, recognizer speed. */
@Composable
fun DiagnosticsScreen() {
    val ctx = LocalContext.current
    // The log is a snapshot state list, so every insertion recomposes the results card, and
    // remember keeps the list across recompositions.
    val log = remember { mutableStateListOf<String>() }
    // Inserting at index 0 keeps the newest message at the top of the results card.
    fun add(s: String) { log.add(0, s) }
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    Column(Modifier.fillMaxSize()) {
        Header(tr("فحص الصوت والميكروفون 🔧"), back = { Nav.back() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Text(
                    trf("الجهاز: {0} {1} • أندرويد {2}\nصوت الوسائط: {3} من {4} • وضع الصوت: {5}",
                        Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                        am.getStreamVolume(AudioManager.STREAM_MUSIC),
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.mode),
                    fontSize = 13.sp, fontFamily = Cairo)
            }

            Card(Modifier.fillMaxWidth()) { MicPermissionLine() }

            BigButton(tr("١. صوت التنبيه"), Modifier.fillMaxWidth(), emoji = "🔔") {
                Sound.sfx(Sfx.STAR); add(tr("١. شغّلت صوت التنبيه — هل سمعته؟"))
            }

            Card(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("٢. صوت الشيخ: جرّب كل طريقة، واضغط «اعتمدها» على التي تسمع فيها الشيخ"),
                        fontSize = 14.sp, fontFamily = Cairo)
                    // The stored audioEngine value decides which engine row is highlighted. Zero
                    // is the value that the reset pill below writes back.
                    val chosen = Store.state.settings.audioEngine
                    // Each engine is paired with the integer that its approve pill writes to
                    // settings. The list order only fixes the order of the rows.
                    for ((engine, mode) in listOf(
                        Sound.Engine.POOL to 2,
                        Sound.Engine.PCM to 1,
                        Sound.Engine.MEDIA to 3
                    )) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            BigButton(
                                "🔊 " + engine.label,
                                color = if (chosen == mode) C.ok else LocalAccent.current,
                                modifier = Modifier.weight(1f)
                            ) {
                                add(trf("٢. أشغّل آية طويلة (النبأ ٤٠) ب«{0}»… هل تسمع الشيخ؟", engine.label))
                                // The callback's flag selects the message: true logs that playback
                                // ended, false logs that the engine did not work on this phone.
                                Sound.testEngine(engine) { ok ->
                                    add(if (ok) trf("٢. «{0}»: انتهى التشغيل", engine.label)
                                    else trf("٢. «{0}»: لم تعمل على هذا الهاتف", engine.label))
                                }
                            }
                            Pill(
                                if (chosen == mode) tr("✓ معتمدة") else tr("اعتمدها"),
                                if (chosen == mode) C.okSoft else C.cream,
                                modifier = Modifier.clickable {
                                    Store.settings { it.copy(audioEngine = mode) }
                                    add(trf("✓ اعتمدت «{0}» لصوت الشيخ", engine.label))
                                }
                            )
                        }
                    }
                    // The reset pill appears only while a specific mode is stored, and tapping it
                    // writes 0 back to the setting.
                    if (chosen != 0) {
                        Pill(tr("رجوع للاختيار التلقائي"), C.cream, modifier = Modifier.clickable {
                            Store.settings { it.copy(audioEngine = 0) }
                        })
                    }
                }
            }

            BigButton(tr("٤. اختبار الميكروفون (تكلّم ٣ ثوانٍ)"), Modifier.fillMaxWidth(),
                color = C.help, emoji = "🎤") {
                add(tr("٤. أسجّل الآن… تكلّم"))
                // Recording blocks for about three seconds, so it runs off the UI thread. micDiag
                // reaches add only through ctxPost.
                Thread { micDiag(ctx, ::add) }.start()
            }

            BigButton(tr("٥. سرعة المُسم\u0650\u0651ع"), Modifier.fillMaxWidth(),
                color = C.ok, emoji = "⚡") {
                Thread {
                    val start = SystemClock.elapsedRealtime()
                    // 3 seconds of silence at 16 kHz
                    Listener.recognize(FloatArray(3 * Listener.SR))
                    // elapsedRealtime is monotonic, so this difference is the recognize call's
                    // duration in milliseconds.
                    val ms = SystemClock.elapsedRealtime() - start
                    // The log is UI state, so the result is posted to the main thread instead of
                    // being added from this worker thread.
                    ctxPost(ctx) { add(trf("٥. معالجة ٣ ثوانٍ من الصوت: {0} ملي ثانية", ms)) }
                }.start()
            }

            Card(Modifier.fillMaxWidth()) {
                Column {
                    Text(tr("النتائج (صوّرها وأرسلها):"), fontSize = 14.sp, fontFamily = Cairo)
                    for (l in log) Text(l, fontSize = 13.sp, fontFamily = Cairo, color = C.muted)
                }
            }
        }
    }
}

/**
 * Records 24000 samples from each source, posts a level line per source, then plays back the first
 * capture whose peak passed the threshold, or warns if none did. It must run off the main thread
 * because reads and the final sleep block.
 */
private fun micDiag(ctx: Context, post: (String) -> Unit) {
    val rate = Listener.SR; val n = 24000 // 1.5 s at 16 kHz
    var best: ShortArray? = null
    for (src in listOf(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION,
                       android.media.MediaRecorder.AudioSource.MIC)) {
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = runCatching {
            // The buffer is at least 32000 bytes, which is 16000 16-bit samples or one second at
            // 16 kHz, raised to the platform minimum if that is larger. If the constructor throws,
            // runCatching turns the failure into null.
            AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 32000))
        }.getOrNull()
        // A recorder that failed to initialize is released, reported as not working, and the loop
        // moves on to the next source.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            ctxPost(ctx) { post(trf("٤. {0}: لا يعمل", srcName(src))) }
            continue
        }
        val buf = ShortArray(n); rec.startRecording(); var got = 0
        // Reads are made in chunks of at most 1024 samples. A zero or negative return ends the
        // loop early and leaves the rest of buf as zeros.
        while (got < n) { val r = rec.read(buf, got, minOf(1024, n - got)); if (r <= 0) break; got += r }
        rec.stop(); rec.release()
        var peak = 0; var sum = 0.0
        // The sum runs over all n samples, including any unfilled zeros. Squares are summed as
        // Double because 32767² × 24000 would overflow an Int.
        for (i in 0 until n) { sum += buf[i].toDouble() * buf[i]; peak = maxOf(peak, abs(buf[i].toInt())) }
        // The RMS is scaled to full scale. For example, a steady amplitude of 3277 gives about
        // 0.1.
        val rms = kotlin.math.sqrt(sum / n) / 32768.0
        ctxPost(ctx) { post(trf("٤. {0}: مستوى {1} • أعلى {2}", srcName(src), "%.4f".format(Locale.ROOT, rms), "%.3f".format(Locale.ROOT, peak / 32768.0))) }
        // Only the first source whose peak exceeds 300 is kept, but later sources are still
        // measured and reported.
        if (best == null && peak > 300) best = buf
    }
    val pcm = best
    if (pcm != null) {
        ctxPost(ctx) { post(tr("٤. أعيد تشغيل تسجيلك الآن…")) }
        // Static mode needs the whole clip up front. The size is in bytes, two per 16-bit sample,
        // so 24000 samples take 48000 bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
        track.write(pcm, 0, pcm.size); track.play()
        // 24000 samples at 16 kHz play for 1.5 s, so sleeping 1.7 s lets playback finish before
        // the track is released.
        Thread.sleep(1700L); track.release()
    } else ctxPost(ctx) { post(tr("٤. ⚠️ لم يصل أي صوت من الميكروفون — تأكد من إذن الميكروفون")) }
}

/**
 * Any source other than VOICE_RECOGNITION is labelled MIC.
 */
private fun srcName(s: Int) = if (s == android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION) "VOICE_RECOGNITION" else "MIC"
/**
 * A Handler on the main looper runs the block on the UI thread, whichever thread calls this.
 */
private fun ctxPost(ctx: Context, block: () -> Unit) = Handler(ctx.mainLooper).post(block)
