package com.branevia.tahfiz.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * استخراج لوحة لوغ-ميل (Log-Mel): نافذة Hann بطول 400 داخل إطار 512، قفزة 160،
 * تأكيد مسبق 0.97، تحويل فورييه بنقاط 512، ثم لوغاريتم طبيعي وتطبيع لكل قناة ميل.
 *
 * الإخراج: مصفوفة [80 × عدد الإطارات] بصف لكل ميل.
 */
class Mel(fbBytes: ByteArray) {

    /**
     * The Hann window length; the FFT size is 512, and the window sits at
     * offset 56 = (512 - 400) / 2.
     */
    private val winLen = 400          // طول نافذة Hann
    private val hop = 160           // تقدم الإطار

    // مصفوفة مرشّحات ميل (80 × 257)
    private val filterBank: FloatArray

    // نافذة Hann بطول 400 في وسط إطار 512
    private val win = FloatArray(512).also { w ->
        for (i in 0 until winLen) w[i + 56] = (0.5 - 0.5 * cos(2.0 * PI * i / (winLen - 1))).toFloat()
    }

    // جداول cos و -sin لعوامل الدوران في FFT بنقاط 512
    private val cosT: FloatArray
    private val sinT: FloatArray
    private val rev: IntArray       // فهارس قلب البتات (9 بتات) لإعادة ترتيب FFT

    init {
        // fbBytes must hold at least 80 × 257 little-endian floats (82,240 bytes); fewer makes get
        // throw BufferUnderflowException.
        val n = 80 * 257
        val fs = FloatArray(n)
        val fb = ByteBuffer.wrap(fbBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .asFloatBuffer()
        fb.get(fs)
        filterBank = fs

        // Half tables suffice because the twiddle index j * step never reaches 256.
        cosT = FloatArray(512 / 2) { cos(2.0 * PI * it / 512).toFloat() }
        sinT = FloatArray(512 / 2) { (-sin(2.0 * PI * it / 512)).toFloat() }
        rev = IntArray(512) { i ->
            var x = i; var r = 0; var bits = 0
            // Nine bits because 512 = 2^9.
            while (bits < 9) { r = (r shl 1) or (x and 1); x = x ushr 1; bits++ }
            r
        }
    }

    /** تحويل فورييه radix-2 في المكان لإطار 512 نقطة. */
    private fun fft(re: FloatArray, im: FloatArray) {
        val n = 512
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once instead of twice.
            if (j > i) { val t = re[i]; re[i] = re[j]; re[j] = t; val u = im[i]; im[i] = im[j]; im[j] = u }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            // step maps stage twiddle j to the 512-point table entry j * step.
            val step = n / size
            var k = 0
            while (k < n) {
                for (j in 0 until half) {
                    val idx = j * step
                    val tc = cosT[idx]; val ts = sinT[idx]
                    val i1 = k + j; val i2 = i1 + half
                    val re2 = re[i2]; val im2 = im[i2]
                    val tr = re2 * tc - im2 * ts
                    val ti = re2 * ts + im2 * tc
                    re[i2] = re[i1] - tr; im[i2] = im[i1] - ti
                    re[i1] = re[i1] + tr; im[i1] = im[i1] + ti
                }
                k += size
            }
            size *= 2
        }
    }

    /**
     * يحوّل عيّنات صوتية إلى مصفوفة لوغ-ميل [ميل × زمن] مع عدد إطاراتها.
     */
    fun compute(x: FloatArray): Pair<FloatArray, Int> {
        // تأكيد مسبق: عينة - 0.97 × السابقة، مع حشو 256 صفراً من كل جانب
        val pre = FloatArray(x.size + 512)
        if (x.isNotEmpty()) {
            // The first sample has no predecessor, so it passes through unchanged.
            pre[256] = x[0]
            for (i in 1 until x.size) pre[i + 256] = x[i] - 0.97f * x[i - 1]
        }

        // عدد الإطارات: الطول / 160 + 1
        val T = x.size / hop + 1
        val out = FloatArray(80 * T)   // [ميل][زمن] صفوف كاملة
        val re = FloatArray(512); val im = FloatArray(512)
        val mag = FloatArray(257)

        for (t in 0 until T) {
            val start = t * hop           // إطار 512 يبدأ كل 160 عينة
            for (i in 0 until 512) { re[i] = pre[start + i] * win[i]; im[i] = 0f }
            fft(re, im)
            // Real input makes bins 257 to 511 mirror bins 1 to 255, so only 0 to 256 are used.
            for (k in 0..256) mag[k] = re[k] * re[k] + im[k] * im[k]
            // ضرب مرشّحات الميل في طيف القدرة
            for (m in 0 until 80) {
                var s = 0f
                val base = m * 257
                for (k in 0..256) s += filterBank[base + k] * mag[k]
                out[m * T + t] = ln(s + 5.9604645e-8f)   // ε تمنع لوغاريتم الصفر
            }
        }

        // تطبيع كل قناة ميل إلى متوسط صفري وانحراف معياري واحد عبر الإطارات.
        for (m in 0 until 80) {
            var sum = 0.0
            for (t in 0 until T) sum += out[m * T + t]
            val mean = sum / T
            var varSum = 0.0
            for (t in 0 until T) { val d = out[m * T + t] - mean; varSum += d * d }
            // Divides by T - 1, clamped to 1 so a single frame does not divide by zero. The 1e-5
            // keeps a constant channel finite, mapping it to zeros.
            val std = (sqrt(varSum / maxOf(1, T - 1)) + 1e-5).toFloat()
            for (t in 0 until T) out[m * T + t] = ((out[m * T + t] - mean) / std).toFloat()
        }

        return out to T
    }
}
