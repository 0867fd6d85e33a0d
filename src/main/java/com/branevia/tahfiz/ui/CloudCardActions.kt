/*
 * Shows the cloud backup card's pill buttons, all driven by state the caller passes in. The save
 * pill sets busy, clears msg, runs Cloud.backupNow on the IO dispatcher inside scope, then clears
 * busy and writes a success or failure message into msg. The copy pill appears only when code is
 * non-null and puts it on the clipboard. The restore pill only sets restore to true and leaves the
 * caller to act on it.
 */
package com.branevia.tahfiz.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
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

/**
 * Actions of the cloud backup card, laid out in a [FlowRow]. [code], [scope],
 * [ctx], [busy], [msg] and [restore] are the card's own state and values.
 */
internal class CloudCardActions(
    private val code: String?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val restore: MutableState<Boolean>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // The label picks the busy text first, then the create-code text when code is null, and
        // otherwise the save-now text. Clicks are off while busy, so a second backup cannot start
        // while one is running.
        Pill(
            tr(if (busy.value) "⏳ لحظة…" else if (code == null) "إنشاء كود النقل" else "حفظ الآن"),
            LocalAccent.current, Color.White,
            Modifier.clickable(enabled = !busy.value) {
                // The backup runs on the IO dispatcher; its outcome is reported via msg.
                busy.value = true; msg.value = ""; scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        Cloud.backupNow()
                    }
                    // busy is cleared whatever the result, so a failed backup turns the pill back
                    // on for another try.
                    busy.value = false
                    msg.value = tr(
                        if (r.isSuccess) "✅ تم حفظ نسخة من التقدّم"
                        else "تعذّر الاتصال بالإنترنت، حاول مرة أخرى"
                    )
                }
            })
        if (code != null) Pill(tr("📋 نسخ الكود"), C.cream, modifier = Modifier.clickable {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("code", code))
            msg.value = tr("تم نسخ الكود")
        })
        Pill(tr("استرجاع من كود"), C.cream, modifier = Modifier.clickable { restore.value = true })
    }
}
