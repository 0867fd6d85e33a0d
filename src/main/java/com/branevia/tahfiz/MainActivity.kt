package com.branevia.tahfiz

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.ui.C
import com.branevia.tahfiz.ui.DataPackScreen
import com.branevia.tahfiz.ui.Nav
import com.branevia.tahfiz.ui.Route

class MainActivity : ComponentActivity() {

    /** إذن الميكروفون + حالته. */
    var micGranted by mutableStateOf(false)

    private val askMic =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
            micGranted = g
            // The notification request is chained here, after the mic dialog closes, so the two
            // permission dialogs never overlap. It runs whether the mic was granted or refused.
            askNotifIfNeeded() // ثم إشعار التنبيهات (API 33)
        }

    /** إذن إشعارات التنبيهات (Android 13+) — لا يحجب شيئاً لو رُفض. */
    private val askNotif =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun askNotifIfNeeded() {
        // POST_NOTIFICATIONS only exists from API 33, so older devices are never asked.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** يفتح حوار إذن الميكروفون. */
    fun requestMic() = askMic.launch(Manifest.permission.RECORD_AUDIO)

    private val pickPack =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { DataPack.import(it) { ok -> if (ok) Listener.warmUp(this) } }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // يُشغَّل مرّة واحدة عند فتح التطبيق (لا لكل دوران شاشة) — عدّاد تقريبي
        if (savedInstanceState == null) Cloud.count("sessions")
        // أبقِ الشاشة مضاءة
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // اطلب الميكروفون مباشرة؛ إن سبق إعطاؤه فاطلب الإشعارات.
        if (!micGranted) askMic.launch(Manifest.permission.RECORD_AUDIO) else askNotifIfNeeded()

        // سخِّن القارئ الصوتي مسبقاً.
        Listener.warmUp(this)

        // إن وُجدت جلسة حالية: ابدأ بالرئيسية عند الفتح أو بعد إعادة تشغيل العملية، لا عند دوران الشاشة.
        if ((savedInstanceState == null || Nav.stack.size == 1) && Store.state.current != null) Nav.reset(Route.Home)

        // توحيد المقاس/الخط عبر الأجهزة: تعديل الكثافة حسب عرض الشاشة (التصميم مُعاير على
        // عرض 430dp)، مع حصر مقياس خط الجهاز.
        setContent {
            val base = androidx.compose.ui.platform.LocalDensity.current
            val sw = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp
            // Worked examples: a 800dp width gives 800/430 ≈ 1.86, capped to 1.8; 320dp gives
            // 320/360 ≈ 0.89; 250dp gives 0.69, raised to 0.8. Widths from 350 to 599 keep the
            // device density unchanged.
            val factor = when {
                sw >= 600 -> (sw / 430f).coerceAtMost(1.8f) // شاشة عريضة — يكبّر؛ سقف 1.8×
                sw < 350 -> (sw / 360f).coerceAtLeast(0.8f) // شاشة ضيّقة جداً — يصغّر، بحدّ أدنى 0.8×
                else -> 1f
            }
            // Only density and font scale are replaced, so every dp and sp below scales together.
            // A device font scale of 1.3 becomes 1.15, and 0.7 becomes 0.85.
            androidx.compose.runtime.CompositionLocalProvider(
                androidx.compose.ui.platform.LocalDensity provides androidx.compose.ui.unit.Density(
                    base.density * factor,
                    base.fontScale.coerceIn(0.85f, 1.15f)  // خط الجهاز ضمن نطاق مُحكَم
                )
            ) { Root() }
        }
    }

    /**
     * The pack state is rechecked on every resume, including the return from the file picker.
     */
    override fun onResume() { super.onResume(); DataPack.refresh(); Cloud.foreground(true) }

    override fun onPause() {
        super.onPause()
        // خروج للخلفية: أوقف التسجيل فوراً.
        Listener.stop()
        Cloud.foreground(false)
    }

    @Composable
    private fun Root() {
        // This starts from the current load flag, and loadReady is expected to flip it once
        // loading completes.
        val loaded = remember { mutableStateOf(Quran.loaded) }
        androidx.compose.runtime.LaunchedEffect(Unit) { loadReady(loaded, this@MainActivity) }
        com.branevia.tahfiz.ui.TahfizTheme(com.branevia.tahfiz.ui.accentOf(com.branevia.tahfiz.data.Store.state.current)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(C.cream)
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: the pick screen shows only once loading has finished, and the
            // spinner covers the whole loading time.
            when {
                // حزمة البيانات غير جاهزة: اطلب اختيار ملفها.
                loaded.value && !DataPack.ready -> DataPackScreen(
                    onPick = { pickPack.launch(arrayOf("*/*")) },
                )
                !loaded.value -> Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("📖", fontSize = 64.sp)
                    CircularProgressIndicator()
                }
                else -> {
                    // رجوع داخل التطبيق ما دام في المكدّس أكثر من شاشة.
                    BackHandler(Nav.stack.size > 1) {
                        Nav.back()
                    }

                    val route = Nav.top
                    AnimatedContent(
                        targetState = route,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "nav",
                    ) { r -> navContent(this@MainActivity, r) }
                }
            }
        }
        } // TahfizTheme
    }

}
