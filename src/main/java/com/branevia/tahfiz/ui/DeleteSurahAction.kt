package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.data.Surah

// Deletes the surah's downloaded audio for the selected reciter.
internal fun deleteSurahAction(s: Surah, rec: String): () -> Unit =
    { Downloads.delete(rec, s.id) }

/** يحذف تنزيل السورة للشيخ المختار. */
class DeleteSurahAction(private val s: Surah, private val selectedReciter: MutableState<Int>) : () -> Unit {
/**
 * The reciter is read at tap time, not when the action is built.
 */
override fun invoke() { Tilawa.delete(selectedReciter.value, s.id) }
}
