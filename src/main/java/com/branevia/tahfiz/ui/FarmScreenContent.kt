/*
 * Lays out the farm screen inside a caller's BoxWithConstraints. It scales the layout from the
 * available width and draws FarmScene in a vertically scrolling box with layout direction and font
 * scale pinned. When the shared toast holder has text, it draws a card over the bottom. The state
 * holders are passed straight through, so FarmScene and this overlay react to the same values.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.data.FarmState
import com.branevia.tahfiz.data.Profile
import kotlin.ranges.coerceIn

/**
 * Carries the farm values and state holders into FarmScene; the mutable holders are passed
 * through unchanged, so writes inside the body update the caller's state.
 */
internal class FarmScreenContent(
    private val mapH: Int,
    private val night: Boolean,
    private val dusk: Boolean,
    private val penY: Int,
    private val rows: Int,
    private val penH: Int,
    private val level: Int,
    private val farm: FarmState,
    private val shown: Int,
    private val profile: Profile,
    private val dropState: State<Float>,
    private val swayState: State<Float>,
    private val cloudState: State<Float>,
    private val bobState: State<Float>,
    private val showOrdersState: androidx.compose.runtime.MutableState<Boolean>,
    private val showBarnState: androidx.compose.runtime.MutableState<Boolean>,
    private val pulseState: State<Float>,
    private val nowState: androidx.compose.runtime.MutableLongState,
    private val toastState: androidx.compose.runtime.MutableState<String?>,
    private val toastIdState: MutableIntState,
    private val seedForState: androidx.compose.runtime.MutableState<Int?>,
    private val showAnimalsState: androidx.compose.runtime.MutableState<Boolean>,
    private val rainingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * The scope must come from the caller's BoxWithConstraints: maxWidth drives the scale and the
     * same scope aligns the toast. Because it is an operator, callers write
     * FarmScreenContent(...)(this).
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Scale factor of the available width against a fixed logical width.
        val designWidth = 400 // the layout's logical width
        // Worked example: a 360dp width gives 0.9. A 200dp width gives 0.5, which is clamped up to
        // 0.6. A 1000dp width gives 2.5, which is clamped down to 2.2.
        val s = (scope.maxWidth.value / designWidth).coerceIn(0.6f, 2.2f)
        // Read before the override below, so FarmScene receives the device's own density,
        // including the user's font scale.
        val density = LocalDensity.current
        // Scrollable layout, forced left-to-right with a font scale of 1:
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            // This box sizes to its content, and the outer TopCenter alignment centres it
            // horizontally. Its children stack from the top-left corner.
            Box(Modifier, contentAlignment = Alignment.TopStart) {
                // The new Density keeps the pixel density but sets the font scale to 1, so sp text
                // inside the scene keeps its size whatever the user's text setting. The overrides
                // apply only within this block.
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.ui.platform.LocalLayoutDirection provides LayoutDirection.Ltr,
                    LocalDensity provides Density(density.density, 1f)
                ) {
                    // The arguments are positional, so their order must match FarmScene's
                    // parameter list exactly. The trailing () invokes the result at once, inside
                    // the overridden locals.
                    FarmScene(
                        density,
                        mapH,
                        s,
                        night,
                        dusk,
                        penY,
                        rows,
                        penH,
                        level,
                        farm,
                        shown,
                        profile,
                        dropState,
                        swayState,
                        cloudState,
                        bobState,
                        showOrdersState,
                        showBarnState,
                        pulseState,
                        nowState,
                        toastState,
                        toastIdState,
                        seedForState,
                        showAnimalsState,
                        rainingState,
                    )()
                }
            }
        }
        // floating toast
        val toast = toastState.value
        // toastState is read during composition, so any write to it recomposes this block. Setting
        // it to null removes the card.
        if (toast != null) {
            // The card is aligned to the outer constraints box rather than the scroll content, so
            // it stays fixed while scrolling. Because it is drawn after the scroll box, it sits on
            // top. The modifier order gives a 12dp margin, then the rounded white background, then
            // 12dp of inner padding. The card sits outside the overrides, so it uses the ambient
            // layout direction and the user's font scale.
            Text(
                toast,
                with(scope) { Modifier.align(Alignment.BottomCenter) }.padding(12.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(Color.White.copy(0.96f)).padding(12.dp),
                color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo,
                textAlign = TextAlign.Center
            )
        }
    }
}
