package com.branevia.tahfiz.ui

import androidx.compose.ui.text.font.FontFamily

// The screens name the app's two font families (Theme.kt) in lower case. Theme.kt can't hold
// these: a property there would clash with Cairo's and QuranFont's own getters on the JVM.
val cairo: FontFamily get() = Cairo
val quranFont: FontFamily get() = QuranFont
