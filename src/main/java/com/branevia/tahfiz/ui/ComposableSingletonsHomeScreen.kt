/*
 * Holds fixed home-screen composable lambdas as vals of one object, so each lambda is created once
 * and the same instance is reused. The two plain lambdas show Cairo text after tr processes an
 * Arabic string, which fits text-field slots. The three LazyItemScope lambdas are lazy-list item
 * content: one full-width, centered, padded hint row and two 20 dp spacers.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsHomeScreen {
    val searchPlaceholder: @Composable () -> Unit = {
        Text(tr("ابحث باسم السورة أو رقمها"), fontFamily = Cairo)
    }

    val searchLabel: @Composable () -> Unit = {
        Text(tr("ابحث عن سورة"), fontFamily = Cairo)
    }

    val journeyHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr("أكمل السور لتفتح المزيد من الرحلة ✨"),
            Modifier.fillMaxWidth().padding(24.dp),
            C.muted,
            fontFamily = Cairo,
            textAlign = TextAlign.Center
        )
    }

    /**
     * This has the same 20 dp height as trailingSpacer, so changing one leaves the other gap as it
     * is.
     */
    val searchListSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val trailingSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
