/*
 * Renders the restore dialog's confirm button: a tap sets busy, clears err and launches
 * restoreAndFinish in scope, which later resets busy and either finishes or fills err.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.core.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreDialogContent(
    private val ok: Boolean,
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String>,
    private val v: MutableState<String>,
) {
    /**
     * Enabled only when ok is true and no restore is running, so a second tap can't start another
     * one.
     */
    @Composable
    operator fun invoke() = TextButton(
        onClick = {
            busy.value = true; err.value = ""
            scope.launch { restoreAndFinish(onDone, v, busy, err) }
        },
        enabled = ok && !busy.value,
    ) {
        // The label switches to an hourglass until restoreAndFinish sets busy back to false.
        Text(if (busy.value) "⏳" else tr("استرجاع"), fontFamily = Cairo)
    }
}
