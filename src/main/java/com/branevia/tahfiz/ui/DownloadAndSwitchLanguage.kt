package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.core.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads one language on I/O, clears the busy marker and switches the app to it on success. */
internal suspend fun downloadAndSwitchLanguage(ctx: Context, a: I18n.Available, busy: MutableState<String?>) {
    val ok = withContext(Dispatchers.IO) { I18n.download(a.lang) }
    // Busy is cleared whether or not the download succeeded, so a failure never leaves the marker
    // set.
    busy.value = null
    if (ok) switchLanguage(ctx, a.lang)
}
