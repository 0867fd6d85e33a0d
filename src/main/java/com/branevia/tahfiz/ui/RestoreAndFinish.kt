package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Cloud
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the restore on I/O. Success calls onDone and resets navigation
 * to Profiles. Failure shows the message inline.
 */
internal suspend fun restoreAndFinish(
    onDone: () -> Unit,
    v: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    val r = withContext(Dispatchers.IO) { Cloud.restore(v.value) }
    // Busy is reset before either branch, so the button becomes usable again after a failure.
    busy.value = false
    if (r.isSuccess) {
        onDone(); Nav.reset(Route.Profiles)
    }
    else err.value =
        tr(if (r.exceptionOrNull()?.message == "other system")
                "هذا الكود من آيفون. النقل يعمل بين موبايلين من النوع نفسه (آيفون إلى آيفون أو أندرويد إلى أندرويد)."
           else "الكود غير صحيح، أو لا يوجد اتصال بالإنترنت")
}
