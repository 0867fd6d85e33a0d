/*
 * Composable screen that asks the user to supply a data pack file, reading all of its state from
 * the shared DataPack object. While DataPack.importing is true it shows a progress bar and
 * percentage in place of the buttons. Otherwise one button hands control to the caller's onPick
 * and the other opens a web page. Any DataPack.error text appears below in either case.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.DataPack

@Composable
fun DataPackScreen(onPick: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("📦", fontSize = 64.sp)
        Text(tr("خطوة واحدة فقط"), fontSize = 22.sp, fontFamily = Cairo, textAlign = TextAlign.Center)
        Text(
            tr(
                "التطبيق يحتاج ملف «المُسمِّع» مرة واحدة فقط.\n" +
                    "إذا وصلك التطبيق من شخص آخر، فقد أرسل لك معه ملفاً اسمه tahfiz-model.zip: اختره من التنزيلات.\n" +
                    "أو اختر ملف التطبيق الكامل tahfiz.apk من موقعنا."
            ),
            color = C.muted, fontSize = 15.sp, fontFamily = Cairo, textAlign = TextAlign.Center
        )

        // Buttons are offered only when no import is running.
        if (DataPack.importing) {
            // The lambda form reads progress when the indicator draws, and progress is treated as
            // a fraction from 0 to 1.
            LinearProgressIndicator({ DataPack.progress }, Modifier.fillMaxWidth())
            // Truncates the fraction to a whole percent, so 0.457 shows 45.
            Text(trf("جارٍ النسخ… {0}٪ — لا تغلق التطبيق", (DataPack.progress * 100).toInt()),
                fontSize = 14.sp, fontFamily = Cairo)
        } else {
            BigButton(tr("اختر الملف من التنزيلات"), Modifier.fillMaxWidth(), emoji = "📂", onClick = onPick)
            // The context is read during composition because the click lambda below is not
            // composable and cannot read LocalContext itself.
            val ctx = LocalContext.current
            BigButton(tr("تحميل التطبيق الكامل من الموقع"), Modifier.fillMaxWidth(),
                color = C.gold, emoji = "🌐") {
                openLink(ctx, "https://downloads.example/app/")
            }
        }
        // Placed after both branches, so an error stays visible whether or not an import is
        // running, and nothing is drawn when error is null.
        DataPack.error?.let {
            Text("⚠ $it", color = C.err, fontSize = 14.sp, fontFamily = Cairo,
                textAlign = TextAlign.Center)
        }
    }
}
