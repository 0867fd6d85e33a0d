package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.data.Surah

/** Picks a surah. */
fun SelectSurahAction(x: Surah, surah: MutableIntState, pick: MutableState<Boolean>, q: MutableState<String>) { Tilawa.stop(); surah.intValue = x.id; pick.value = false; q.value = "" }
