/*
 * Imports an external zip of verse and word audio plus a listening model into the app's private
 * pack folder, and reports whether a usable pack exists. init must run first: it sets the app
 * context and folder and computes ready, and status, file, refresh and import all rely on those
 * lateinit fields. import streams the zip on a background thread into pack.tmp while updating
 * progress. It then swaps that folder into place and posts the final importing, progress and ready
 * values back to the main thread. ready, importing, progress and error are Compose state, so the
 * UI recomposes as they change.
 */
package com.branevia.tahfiz.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.util.zip.ZipInputStream

/**
 * حزمة البيانات الخارجية: صوت الآيات والكلمات + نموذج الاستماع،
 * تُستورد من ملف مضغوط إلى مساحة التطبيق الخاصة.
 */
object DataPack {
    const val FILE_NAME = "tahfiz-data.zip"

    private lateinit var app: Context
    private lateinit var dir: File

    var ready by mutableStateOf(false)
        private set
    var importing by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        internal set
    /** سبب الفشل بعد استيراد فاشل. */
    var error: String? by mutableStateOf(null)
        private set

    fun init(ctx: Context) {
        app = ctx.applicationContext
        dir = File(app.filesDir, "pack")
        ready = check()
    }

    /**
     * Opens and closes the asset only to test that it exists; any failure to open counts as
     * absent.
     */
    private fun inApk(path: String) =
        runCatching { app.assets.open(path).also { it.close() }; true }.getOrDefault(false)

    /** نموذج قديم من تنزيل سابق، إن كان حجمه أكبر من 1 ميجابايت. */
    fun oldModel(): File? =
        File(app.filesDir, "asr-v1.onnx").takeIf { it.length() > 1_000_000L }

    /**
     * Ready requires both a model and the first verse's audio. Either may come from the APK
     * assets, and the model may also come from an earlier download. Extracted audio counts only
     * once the .ok marker exists.
     */
    private fun check(): Boolean {
        val model = inApk("model/asr.onnx") || modelFile() != null || oldModel() != null
        val audio = inApk("audio/a/001001.mp3") ||
            (File(dir, ".ok").exists() && file("audio/a/001001.mp3") != null)
        return model && audio
    }

    fun refresh() {
        if (::dir.isInitialized && !importing) ready = check()
    }

    fun redo() {
        ready = false
    }

    fun status(): String {
        // A missing folder makes list() return null, which is counted as 0.
        val a = File(dir, "audio/a").list()?.size ?: 0
        val w = File(dir, "audio/w").list()?.size ?: 0
        return trf(
            "حزمة: آيات {0} • كلمات {1} • {2} • نموذج {3}",
            a, w,
            tr(if (File(dir, ".ok").exists()) "مكتملة" else "غير مكتملة"),
            if (modelFile() != null || oldModel() != null) "✓" else "✗",
        )
    }

    /**
     * Zero-length files count as absent, the same as missing ones.
     */
    fun file(path: String): File? =
        File(dir, path).takeIf { it.exists() && it.length() > 0 }

    fun modelFile(): File? = file("model/asr.onnx")

    /**
     * يستورد الحزمة من uri في خيط خلفي مع تقدّم حي، ويُكتب ملف .ok
     * في النهاية فلا يُعتَد بحزمة مقطوعة.
     */
    fun import(uri: Uri, onDone: (Boolean) -> Unit) {
        // A second call while an import runs is ignored, and its onDone is never called.
        if (importing) return
        importing = true; error = null; progress = 0f
        Thread {
            var ok = false
            try {
                val cr = app.contentResolver
                // Total size comes from the provider. It is 0 when unknown, and then progress
                // stays 0 until the end.
                val total = cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
                val tmp = File(app.filesDir, "pack.tmp")
                // Starts from an empty staging folder so leftovers from an earlier failed import
                // can't mix in.
                tmp.deleteRecursively(); tmp.mkdirs()
                var read = 0L
                val model = cr.openInputStream(uri)!!.use { raw ->
                    val counted = object : FilterInputStream(
                        raw.buffered(65536)
                    ) {
                        // Counts bytes as the zip reader pulls them. Progress is capped at 0.99,
                        // so it reaches 1 only after the swap succeeds. Example: 120 MB read of
                        // 121 MB gives 0.9917, shown as 0.99.
                        override fun read(b: ByteArray, off: Int, len: Int): Int {
                            val n = super.read(b, off, len)
                            if (n > 0 && total > 0) {
                                read += n
                                progress = (read.toFloat() / total).coerceAtMost(0.99f)
                            }
                            return n
                        }
                    }
                    ZipInputStream(counted).use { zin ->
                        var model = false
                        while (true) {
                            val e = zin.nextEntry ?: break
                            // Entries may sit at the root or under assets/ as in an APK, and both
                            // layouts map to the same relative path. Everything except the model
                            // and audio/ is skipped.
                            val n = e.name.removePrefix("assets/")
                            if (n == "model/asr.onnx" || n.startsWith("audio/")) {
                                // لا تُعِد كتابة نموذج يطابق حجمه النموذج القديم.
                                if (n == "model/asr.onnx" && oldModel()?.length() == e.size) {
                                    // Counts as having a model because oldModel() stays in place
                                    // and check() accepts it.
                                    model = true
                                    continue
                                }
                                val out = File(tmp, n)
                                // Entries whose canonical path resolves outside pack.tmp, for
                                // example through ../, are dropped.
                                if (!out.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) continue
                                if (e.isDirectory) {
                                    out.mkdirs()
                                } else {
                                    out.parentFile?.mkdirs()
                                    FileOutputStream(out).use { zin.copyTo(it, 65536) }
                                    if (n == "model/asr.onnx") {
                                        // A freshly written model replaces the older downloaded
                                        // copy.
                                        oldModel()?.delete()
                                        model = true
                                    }
                                }
                            }
                        }
                        model
                    }
                }
                // && binds tighter than ||. The import fails when no model was seen, or when
                // first-verse audio is in neither the APK nor the staging folder.
                if (!model || !inApk("audio/a/001001.mp3") &&
                    !File(tmp, "audio/a/001001.mp3").exists()
                ) {
                    throw IllegalStateException(tr(
                        "هذا الملف ليس ملف تحفيظ الصحيح — اختر tahfiz-model.zip أو ملف التطبيق الكامل tahfiz.apk"
                    ))
                }
                // The .ok marker is written last, so check() ignores a folder left by an
                // interrupted copy.
                File(tmp, ".ok").writeText("1")
                // The old pack is removed so the staging folder can be renamed to its name.
                dir.deleteRecursively()
                if (!tmp.renameTo(dir)) throw IllegalStateException(tr("تعذّر حفظ الملف"))
                ok = true
            } catch (e: Throwable) {
                // Any exception, including the ones thrown above, becomes the shown error, and ok
                // stays false.
                error = e.message ?: tr("تعذّر قراءة الملف")
            }
            // The final state and the callback are delivered on the main thread, and ready is
            // recomputed from disk whether or not the import succeeded.
            Handler(Looper.getMainLooper()).post {
                importing = false
                progress = if (ok) 1f else 0f
                ready = check()
                onDone(ok)
            }
        }.start()
    }
}
