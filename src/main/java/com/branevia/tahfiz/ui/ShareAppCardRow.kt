/*
 * Renders two pills in a flow row, and each opens the system share sheet. The first prepares the
 * app's package files off the main thread and sends them as archive attachments. The second sends
 * a fixed text message. A caller-owned busy flag disables the first pill and swaps its label while
 * preparation runs, so repeated taps cannot start overlapping work.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Cloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** زرا إرسال ملف التطبيق ورابط تحميله داخل بطاقة المشاركة. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ShareAppCardRow(context: Context, scope: CoroutineScope, shareBusy: MutableState<Boolean>) {
    Pill(
        tr(if (shareBusy.value) "⏳ لحظة…" else "📤 إرسال ملف التطبيق"),
        LocalAccent.current, Color.White,
        Modifier.clickable(enabled = !shareBusy.value) {
            // The flag is set before launching, so the recomposed pill is already disabled for the
            // next tap.
            shareBusy.value = true
            scope.launch {
                // Preparation runs on the IO dispatcher, and any exception becomes null, so a
                // failed preparation ends quietly with nothing shared.
                val files = withContext(Dispatchers.IO) { runCatching { prepareShare(context) }.getOrNull() }
                // The flag is cleared whether preparation succeeded or failed, which re-enables
                // the pill.
                shareBusy.value = false
                if (files != null) {
                    Cloud.count("share_apk")
                    // Two or more files need ACTION_SEND_MULTIPLE with a list extra, while a
                    // single file uses ACTION_SEND with one stream extra.
                    val multiple = files.size > 1
                    val send = Intent(if (multiple) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
                        .setType("application/vnd.android.package-archive")
                    if (multiple) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
                    else send.putExtra(Intent.EXTRA_STREAM, files[0])
                    // نمنح المستلم حق القراءة المؤقت للملفات المرسلة.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    runCatching {
                        // NEW_TASK lets the chooser start from a context that is not an activity,
                        // and runCatching drops errors such as no matching activity.
                        context.startActivity(Intent.createChooser(send, tr("أرسل التطبيق"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        },
    )
    // This pill needs no busy state because it only builds a text intent.
    Pill(tr("🔗 إرسال رابط التحميل"), C.cream,
        modifier = Modifier.clickable {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                tr("تطبيق تحفيظ وتسميع القرآن للأطفال والكبار — مجاني وبدون إنترنت:") +
                " https://memorize-app.example/download/")
            runCatching { context.startActivity(Intent.createChooser(send, tr("أرسل الرابط"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        })
}
