/*
 * Tracks a two-finger pinch for one gesture, from the first press until every pointer is lifted.
 * It multiplies the shared scale by each event's zoom, adds the pan to the shared offset and tells
 * onZoom whether the content is zoomed.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.detectQcfZoom(
    onZoom: (Boolean) -> Unit, scale: MutableFloatState, off: MutableState<Offset>,
) {
    // لا نلتقط إيماءات الإصبع الواحد
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            val zoom = event.calculateZoom(); val delta = event.calculatePan()
            // The scale stays between 1 and 3.5; for example, a scale of 3.0 with a zoom of 1.5
            // gives 4.5, which is stored as 3.5.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 3.5f)
            // Near 1x the pan is dropped, so the content snaps back to its origin.
            off.value = if (scale.floatValue <= 1.02f) Offset.Zero else off.value + delta
            onZoom(scale.floatValue > 1.02f)
            // Only moved two-finger changes are consumed, so one-finger events pass through to
            // other handlers.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        if (event.changes.none { it.pressed }) break
    }
}
