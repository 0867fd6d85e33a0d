package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// صفحة مصحف مؤطّرة تملأ مكانها: حافة خارجية، ورق، إطار ذهبي مزدوج؛ المحتوى يتراكب في Box.
@Composable
fun PageFrame(look: Look, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(Modifier.fillMaxSize().background(look.edge).padding(6.dp)) {
        Box(
            Modifier.fillMaxSize().clip(shape).background(look.paper)
                .border(3.dp, look.gold, shape).padding(4.dp)
                .border(1.dp, look.frame, RoundedCornerShape(5.dp)),
            content = content,
        )
    }
}
