package com.branevia.tahfiz.asr

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The session's microphone audio, kept as it streams in, so it can be
 * written out as a WAV file for sharing.
 */
object VoiceTape {
    // ~5 minutes of 16 kHz mono.
    private const val MAX = Listener.SR * 60 * 5

    private val chunks = ArrayList<ShortArray>()
    private var total = 0

    @Volatile var armed: Boolean = false
        private set

    /** Starts a fresh recording. */
    fun begin() = synchronized(this) {
        chunks.clear(); total = 0; armed = true
    }

    /** Stops recording, keeping what was captured. */
    fun end() = synchronized(this) { armed = false }

    /** Drops the recording and stops recording. */
    fun clear() = synchronized(this) { chunks.clear(); total = 0; armed = false }

    /** Appends the first [n] samples of a captured buffer while recording, up to [MAX]. */
    fun add(buf: ShortArray, n: Int): Unit = synchronized(this) {
        // A buffer that would pass MAX is dropped whole, not cut, so a later smaller one can still
        // fit.
        if (!armed || n <= 0 || total + n > MAX) return
        // The samples are copied in case the caller reuses buf for the next read.
        chunks.add(buf.copyOf(n)); total += n
    }

    fun has(): Boolean = synchronized(this) { total > Listener.SR * 3 }  // more than ~3s

    /** Writes the tape as a mono 16 kHz 16-bit WAV into cache/share, for file share. */
    fun wav(ctx: Context, name: String): File? = synchronized(this) {
        if (total == 0) return null
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, "$name.wav")
        RandomAccessFile(f, "rw").use { raf ->
            raf.setLength(0)
            // Each 16-bit sample takes two bytes, so MAX (4,800,000 samples) gives 9,600,000 data
            // bytes.
            val data = total * 2
            // The RIFF size counts everything after its own 8 bytes: the 44-byte header minus 8,
            // plus the data.
            raf.write("RIFF".toByteArray()); raf.write(le32(36 + data))
            raf.write("WAVE".toByteArray()); raf.write("fmt ".toByteArray())
            raf.write(le32(16)); raf.write(le16(1)); raf.write(le16(1))
            // Byte rate is 16000 × 2 = 32000, block align is 2 bytes and there are 16 bits per
            // sample.
            raf.write(le32(Listener.SR)); raf.write(le32(Listener.SR * 2)); raf.write(le16(2)); raf.write(le16(16))
            raf.write("data".toByteArray()); raf.write(le32(data))
            // The buffer holds 4096 samples at 2 bytes each, matching the step used below.
            val bb = ByteBuffer.allocate(4096 * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (chunk in chunks) {
                var i = 0
                while (i < chunk.size) {
                    bb.clear()
                    val n = minOf(4096, chunk.size - i)
                    for (j in 0 until n) bb.putShort(chunk[i + j])
                    raf.write(bb.array(), 0, n * 2); i += n
                }
            }
        }
        f
    }

    private fun le32(v: Int) = byteArrayOf(
        v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()
    )
    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
}
