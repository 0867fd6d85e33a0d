package com.branevia.tahfiz.asr

/** An edit to apply to the audio being recognized. */
data class Action(
    val trimToAbs: Long? = null,        // trim to this absolute sample; null = no trim
    val ignoreRestOfBreath: Boolean = false, // ignore the rest of the current breath
)
