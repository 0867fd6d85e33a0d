package com.branevia.tahfiz.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.tr

/** Mic pill beside a search field: the system speech recognizer hears a surah name or number and hands its first result to [onResult]. */
@Composable
fun VoiceSearchButton(onResult: (String) -> Unit) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK)
            res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(onResult)
    }
    Pill("🎤", LocalAccent.current.copy(alpha = .15f), modifier = Modifier.clickable {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.lang)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, tr("قل اسم السورة أو رقمها"))
        // A phone without a speech recognizer has nothing to start; the button then does nothing.
        runCatching { launcher.launch(i) }
    })
}
