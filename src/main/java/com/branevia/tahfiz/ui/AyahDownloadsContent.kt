/*
 * Renders a download card for one reciter as a Compose column: a title, a formatted progress line,
 * a progress bar and two action buttons. Progress comes from doneCount against a fixed total of
 * 114, plus Downloads.usedBytes. Neither button downloads anything here: one sets the confirmAll
 * state and the other writes rec.value into the Store settings.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Reciter
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Store

// Download summary and actions for the selected reciter
class AyahDownloadsContent(
    private val confirmAll: MutableState<Boolean>,
    private val reciter: Reciter,
    private val doneCount: Int,
    private val rec: MutableState<String>
) {
    @Composable
    fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The bullet separator and kbpsNote are appended only when kbpsNote is non-empty, so a
            // reciter without a note shows no trailing bullet.
            Text(
                reciter.name + if (reciter.kbpsNote.isNotEmpty()) " \u2022 " + reciter.kbpsNote else "",
                fontFamily = cairo,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            // Placeholders {0}, {1} and {2} receive the done count, the fixed 114 and the used
            // space. Integer division by 1,000,000 truncates, so 2,500,000 bytes shows as 2.
            Text(
                trf(
                    "\u0645\u062d\u0645\u0651\u0644: {0} \u0645\u0646 {1} \u0633\u0648\u0631\u0629 \u2022 \u0627\u0644\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645\u0629 \u0644\u0643\u0644 \u0627\u0644\u0623\u0635\u0648\u0627\u062a: {2} \u0645\u064a\u063a\u0627\u0628\u0627\u064a\u062a",
                    ar(doneCount),
                    ar(114),
                    ar((Downloads.usedBytes / 1000000).toInt())
                ),
                fontFamily = cairo,
                color = C.muted,
                fontSize = 13.sp
            )
            // Float division gives the fill fraction, so 57 done yields 0.5.
            ProgressBar(doneCount / 114.0f)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This button only sets confirmAll to true; nothing here sets it back to false.
                BigButton(
                    tr("\u062d\u0645\u0651\u0644 \u0627\u0644\u0645\u0635\u062d\u0641 \u0643\u0627\u0645\u0644\u0627\u064b"),
                    Modifier.weight(1.0f),
                    emoji = "\ud83d\udce5",
                    onClick = { confirmAll.value = true }
                )
                // Read during composition so the colour reflects whether rec matches the saved
                // reciter, using C.ok on a match and C.gold otherwise.
                val reciterKey = rec.value
                val current = Store.state.settings.reciter
                // onClick reads rec.value at click time, not the captured reciterKey, so it saves
                // whatever rec holds when pressed.
                BigButton(
                    tr("\u0627\u062c\u0639\u0644\u0647 \u0627\u0644\u0634\u064a\u062e \u0627\u0644\u0645\u062e\u062a\u0627\u0631"),
                    Modifier.weight(1.0f),
                    color = if (current == reciterKey) C.ok else C.gold,
                    emoji = "\u2713",
                    onClick = { Store.settings { it.copy(reciter = rec.value) } }
                )
            }
        }
    }
}
