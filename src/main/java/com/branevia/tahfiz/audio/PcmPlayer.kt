/*
 * Runs a decode-and-play pipeline on its own thread: MediaExtractor reads the first audio track,
 * MediaCodec decodes it, and each decoded buffer goes to an AudioTrack built on first output.
 * stop() only sets a volatile flag that the decode loop and drain wait poll. Afterwards the thread
 * waits for playback to finish, releases every resource and posts the result to the main thread,
 * with lastError holding the reason for a failed or empty run.
 */
package com.branevia.tahfiz.audio

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * Decodes an audio [AssetFileDescriptor] (or file) with [MediaCodec] and plays the raw PCM through
 * [AudioTrack] on a background thread. [onDone] is posted to the main thread with whether playback
 * produced audio or was stopped.
 */
class PcmPlayer(private val onDone: (Boolean) -> Unit) {
    /**
     * Lets the worker thread deliver onDone on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var stopped = false
    /**
     * Set to "empty" when nothing was decoded, or to the exception class name plus up to 40
     * characters of its message.
     */
    @Volatile var lastError: String? = null
    private var track: AudioTrack? = null

    fun start(afd: AssetFileDescriptor?, file: File?, rate: Float) {
        Thread {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            var ok = false
            try {
                // afd wins when present; with both null, file!! throws and the catch records it.
                if (afd != null) extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                else extractor.setDataSource(file!!.absolutePath)
                // Index of the first track whose MIME starts with "audio/"; it stays -1 if there
                // is none, and the next check throws.
                var t = -1
                for (i in 0 until extractor.trackCount) {
                    if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                        t = i; break
                    }
                }
                if (t < 0) throw NoSuchElementException("Collection contains no element matching the predicate.")
                extractor.selectTrack(t)
                var rateHz = extractor.getTrackFormat(t).getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var chans = extractor.getTrackFormat(t).getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val mime = extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME)!!
                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(extractor.getTrackFormat(t), null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var sawInEos = false; var sawOutEos = false; var totalBytes = 0L
                while (!sawOutEos && !stopped) {
                    if (!sawInEos) {
                        // Both dequeue calls wait up to 10 ms (the timeout is in microseconds), so
                        // a stop() is seen within roughly one pass.
                        val inIdx = codec.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            val inBuf = codec.getInputBuffer(inIdx)!!
                            val size = extractor.readSampleData(inBuf, 0)
                            // A negative size means the extractor is exhausted; an empty buffer
                            // flagged END_OF_STREAM tells the decoder to flush.
                            if (size < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInEos = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rateHz = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        chans = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        continue
                    }
                    if (outIdx < 0) continue
                    // Built lazily so it uses the rate and channel count from any format change
                    // seen before the first decoded buffer.
                    if (track == null) track = makeTrack(rateHz, chans, rate)
                    val outBuf = codec.getOutputBuffer(outIdx)!!
                    val chunk = ByteArray(info.size); outBuf.get(chunk); outBuf.clear()
                    // Blocking stream-mode write, which paces decoding to playback.
                    if (chunk.isNotEmpty()) { track!!.write(chunk, 0, chunk.size); totalBytes += chunk.size }
                    codec.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutEos = true
                }
                // wait for the hardware to drain the tail so onDone / release doesn't cut the last word
                val tk = track
                if (tk != null && !stopped) {
                    // Assumes 16-bit samples, as makeTrack does: 88,200 stereo bytes give 22,050
                    // frames, so at 44,100 Hz and rate 1.0 the deadline is 500 ms plus 1,500 ms.
                    val totalFrames = totalBytes / (chans * 2)
                    val deadline = System.currentTimeMillis() + (1000L * totalFrames / rateHz / rate).toLong() + 1500
                    // Polls every 30 ms until the head is within 50 frames of the end, stop() is
                    // called or the deadline passes.
                    while (!stopped && tk.playbackHeadPosition < totalFrames - 50 && System.currentTimeMillis() < deadline) Thread.sleep(30)
                }
                ok = totalBytes > 0
                if (!ok) lastError = "empty"
            } catch (e: Throwable) {
                Log.e("Tahfiz", "pcm play", e); lastError = e.javaClass.simpleName + ":" + (e.message ?: "").take(40)
            } finally {
                runCatching { codec?.stop() }; runCatching { codec?.release() }; runCatching { extractor.release() }
                runCatching { track?.stop() }; runCatching { track?.release() }; track = null
                runCatching { afd?.close() }
                // A stopped run counts as success; false means an error or no audio.
                main.post { onDone(ok || stopped) }
            }
        }.apply { name = "tahfiz-pcm" }.start()
    }

    private fun makeTrack(sr: Int, ch: Int, rate: Float): AudioTrack {
        val chanCfg = if (ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(sr, chanCfg, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(sr).setChannelMask(chanCfg).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(minBuf * 4, sr))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
            .also { if (rate != 1.0f) runCatching { it.playbackParams = PlaybackParams().setSpeed(rate).setPitch(1.0f) }; it.setVolume(1.0f); it.play() }
    }

    /**
     * Only flags the worker; it exits, releases resources and posts onDone itself.
     */
    fun stop() { stopped = true }
}
