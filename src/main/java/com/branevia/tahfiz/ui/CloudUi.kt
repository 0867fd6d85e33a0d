package com.branevia.tahfiz.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.tr
import java.io.File
import kotlinx.coroutines.launch

/** «Have a transfer code?»: restores a cloud backup by its ten-character code. */
@Composable
fun RestoreDialog(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val v = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(v.value, { v.value = it }, label = cloudCodeLabel, singleLine = true)
                if (err.value.isNotEmpty()) Text(err.value, color = C.err, fontSize = 13.sp, fontFamily = cairo)
            }
        },
        // Cloud.restore takes exactly ten letters or digits; separators don't count.
        confirmButton = { RestoreDialogContent(v.value.count { it.isLetterOrDigit() } == 10, scope, onDismiss, busy, err, v)() },
        dismissButton = { TextButton(onDismiss) { Text(tr("إلغاء"), fontFamily = cairo) } },
    )
}

/** The app's languages as pills, the current one highlighted; one not yet installed is downloaded first. */
@Composable
fun LanguagePills(onDark: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<String?>(null) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (a in loadAvailableLanguages(ctx)) {
            val cur = a.lang == I18n.lang
            Pill(if (busy.value == a.lang) "⏳ ${a.name}" else a.name,
                when { cur -> if (onDark) Color.White else LocalAccent.current; onDark -> Color.White.copy(alpha = 0.18f); else -> C.cream },
                when { cur -> if (onDark) C.ink else Color.White; onDark -> Color.White; else -> C.ink },
                Modifier.clickable(enabled = !cur && busy.value == null) {
                    if (a.installed) switchLanguage(ctx, a.lang)
                    else { busy.value = a.lang; scope.launch { downloadAndSwitchLanguage(ctx, a, busy) } }
                })
        }
    }
}

/** Stores the choice (I18n applies it at start-up) and starts the app afresh. */
fun switchLanguage(ctx: Context, lang: String) {
    I18n.choose(ctx, lang)
    ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
        ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    android.os.Process.killProcess(android.os.Process.myPid())
}

/** Copies the installed APK (and its splits) to cacheDir/share and returns their shareable URIs. */
fun prepareShare(ctx: Context): List<Uri> {
    val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
    val info = ctx.applicationInfo
    return (listOf(info.sourceDir) + info.splitSourceDirs.orEmpty()).mapIndexed { i, path ->
        val out = File(dir, if (i == 0) "tahfiz.apk" else "tahfiz-split$i.apk")
        File(path).copyTo(out, overwrite = true)
        FileProvider.getUriForFile(ctx, ctx.packageName + ".share", out)
    }
}
