package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.data.Surah

/** يحذف تنزيل السورة للشيخ المختار. */
class DeleteSurahAction(private val s: Surah, private val selectedReciter: MutableState<Int>) : () -> Unit {
/**
 * The reciter is read at tap time, not when the action is built.
 */
override fun invoke() { Tilawa.delete(selectedReciter.value, s.id) }
}
