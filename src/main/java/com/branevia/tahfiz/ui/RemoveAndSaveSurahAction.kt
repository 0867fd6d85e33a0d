/*
 * Clears the saved entry keyed as reciter id, a pipe, then surah id, and then requests saving that
 * same reciter and surah again.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.data.Surah

/** يزيل السورة من المحفوظات ثم يعيد طلب حفظها. */
class RemoveAndSaveSurahAction(private val s: Surah, private val selectedReciter: MutableState<Int>) : () -> Unit {
override fun invoke() { Tilawa.saved.remove("${selectedReciter.value}|${s.id}"); Tilawa.save(selectedReciter.value, s.id) }
}
